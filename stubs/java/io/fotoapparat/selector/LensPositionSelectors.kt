// Stand-in for Fotoapparat's lens selectors (io.fotoapparat.selector); see io.fotoapparat.Fotoapparat.
package io.fotoapparat.selector

enum class LensPosition { FRONT, BACK }

fun front(): LensPosition = LensPosition.FRONT

fun back(): LensPosition = LensPosition.BACK
