// Stand-in for Fotoapparat's frame size (io.fotoapparat.parameter); see io.fotoapparat.Fotoapparat.
package io.fotoapparat.parameter

data class Resolution(@JvmField val width: Int, @JvmField val height: Int)
