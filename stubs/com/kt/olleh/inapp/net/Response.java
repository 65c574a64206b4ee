// Stand-in for the olleh market in-app SDK's API answer (outside code that can't be had): the
// library only passes it through OnInAppListener.OnResultAPI and reads nothing from it.
package com.kt.olleh.inapp.net;

public class Response {
}
