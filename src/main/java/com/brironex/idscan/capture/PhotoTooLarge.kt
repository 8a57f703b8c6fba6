/*
 * A message-less IOException subtype that callers can throw and catch by its type.
 */
package com.brironex.idscan.capture

import java.io.IOException

internal class PhotoTooLarge : IOException()
