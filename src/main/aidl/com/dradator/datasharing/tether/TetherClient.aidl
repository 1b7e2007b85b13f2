package com.dradator.datasharing.tether;

parcelable TetherClient;
