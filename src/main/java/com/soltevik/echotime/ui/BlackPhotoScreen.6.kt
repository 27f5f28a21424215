package com.soltevik.echotime.ui
