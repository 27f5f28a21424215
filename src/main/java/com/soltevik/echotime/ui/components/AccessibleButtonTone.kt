/*
 * Lists three button tones: Primary, Secondary and Danger.
 */
package com.soltevik.echotime.ui.components

enum class AccessibleButtonTone { Primary, Secondary, Danger }
