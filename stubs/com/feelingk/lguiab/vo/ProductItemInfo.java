// Stand-in for the LG U+ app market in-app SDK's product info (outside code that can't be had):
// the library only receives it in query callbacks and reads nothing from it.
package com.feelingk.lguiab.vo;

public class ProductItemInfo {
}
