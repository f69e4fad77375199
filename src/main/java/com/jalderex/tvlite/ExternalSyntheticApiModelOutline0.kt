/*
 * Declares an empty internal class with a public no-argument constructor.
 */
package com.jalderex.tvlite

internal class ExternalSyntheticApiModelOutline0 public constructor()
