// Stand-in for the LG U+ app market in-app SDK's item use info (outside code that can't be had):
// the library only receives it in a query callback and reads nothing from it.
package com.feelingk.lguiab.vo;

public class UseItemInfo {
}
