// Stand-in for Fotoapparat's preview scale types (io.fotoapparat.parameter); see io.fotoapparat.Fotoapparat.
package io.fotoapparat.parameter

enum class ScaleType { CenterCrop, CenterInside }
