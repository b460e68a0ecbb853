package com.bradania.zotero.pdf

/**
 * A 2D affine transform. a,b is the image of x=(1,0); c,d is the image of
 * y=(0,1); e,f is the image of the origin.
 */
data class SoftDarkAffine(
    val a: Float,
    val b: Float,
    val c: Float,
    val d: Float,
    val e: Float,
    val f: Float,
) {
    /** Maps all four corners of [box] and returns their bounding box. */
    fun map(box: SoftDarkBox): SoftDarkBox {
        // Rotation or skew can put any corner at an extreme, so all four corners are mapped before
        // taking the min and max.
        val xs = floatArrayOf(
            a * box.minX + c * box.minY + e,
            a * box.maxX + c * box.minY + e,
            a * box.minX + c * box.maxY + e,
            a * box.maxX + c * box.maxY + e,
        )
        val ys = floatArrayOf(
            b * box.minX + d * box.minY + f,
            b * box.maxX + d * box.minY + f,
            b * box.minX + d * box.maxY + f,
            b * box.maxX + d * box.maxY + f,
        )
        return SoftDarkBox(xs.min(), ys.min(), xs.max(), ys.max())
    }

    companion object {
        /**
         * Takes three mapped points and subtracts the origin from each axis point. Example: origin
         * (10,20), x-axis point (12,20) and y-axis point (10,23) give a=2, b=0, c=0, d=3, e=10,
         * f=20.
         */
        fun fromBasis(
            originX: Float,
            originY: Float,
            xAxisX: Float,
            xAxisY: Float,
            yAxisX: Float,
            yAxisY: Float,
        ): SoftDarkAffine = SoftDarkAffine(
            a = xAxisX - originX,
            b = xAxisY - originY,
            c = yAxisX - originX,
            d = yAxisY - originY,
            e = originX,
            f = originY,
        )

        /**
         * x is unchanged and y becomes pageHeight - y. With a height of 800, y=100 maps to 700.
         */
        fun flip(pageHeight: Float): SoftDarkAffine = SoftDarkAffine(
            a = 1f,
            b = 0f,
            c = 0f,
            d = -1f,
            e = 0f,
            f = pageHeight,
        )
    }
}
