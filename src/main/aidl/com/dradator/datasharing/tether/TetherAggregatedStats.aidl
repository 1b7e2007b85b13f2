package com.dradator.datasharing.tether;

parcelable TetherAggregatedStats;
