package com.companion.ui.theme

import androidx.compose.ui.graphics.Color

/** Connection dot colours: green when connected, amber otherwise. */
val BrandGreen = Color(0xFF769784)
val BrandAmber = Color(0xFFC99C63)
