package com.allerix.sellycloudsdk.interactive

/**
 * Private to this file, so only code here logs under this tag.
 */
private const val TAG = "InteractiveCallClient"
