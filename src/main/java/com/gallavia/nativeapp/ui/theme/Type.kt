/*
 * Default Material 3 typography, passed unchanged to MaterialTheme by GallaViaTheme.
 */
package com.gallavia.nativeapp.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
