package com.galvevik.vera.mtrxwrapper

/**
 * A private compile-time constant; changing it needs a rebuild.
 */
private const val ISCRYPTO_FULLYDISABLED=false    // true for complete crypto disablement
