package com.melmero.senda
