package com.alnedex.plugins.videocompressor;

public final class R {
    private R() {}
}
