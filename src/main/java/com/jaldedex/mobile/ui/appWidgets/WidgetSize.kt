package com.jaldedex.mobile.ui.appWidgets

/**
 * A widget's width and height in dp, as the launcher reports them in the widget options.
 */
data class WidgetSize(val width: Int, val height: Int)
