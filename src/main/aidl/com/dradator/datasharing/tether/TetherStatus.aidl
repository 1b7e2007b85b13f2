package com.dradator.datasharing.tether;

parcelable TetherStatus;
