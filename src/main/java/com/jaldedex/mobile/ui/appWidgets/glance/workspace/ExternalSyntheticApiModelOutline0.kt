package com.jaldedex.mobile.ui.appWidgets.glance.workspace
