package com.example.magictree

/**
 * Data container holding the morphing tree particle arrays.
 */
class TreeData(
    // Branch segments [x0,y0,z0, x1,y1,z1, radius] per branch (Total 7 floats)
    val branchData: FloatArray,
    val branchCount: Int,

    // Leaf attributes
    val leafStart: FloatArray,   // XYZ start positions
    val leafTarget: FloatArray,  // XYZ target positions (flat on the QR plane)
    val leafColor3D: FloatArray, // RGB 3D tree colors
    val leafColorQR: FloatArray, // RGB QR target colors
    val leafCount: Int,

    // Branch tip positions (XYZ)
    val tips: FloatArray,
    val tipsCount: Int
)
