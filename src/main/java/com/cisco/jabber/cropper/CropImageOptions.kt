/*
 * CropImageView passes one with these defaults to CropWindowHelper.setCropOptions; every value is
 * a changeable float.
 */
package com.cisco.jabber.cropper

/**
 * Size limits of the crop window. The window limits are in view pixels, the result limits in
 * pixels of the source image.
 */
class CropImageOptions {
    var minCropWindowWidth = 42f
    var minCropWindowHeight = 42f
    var minCropResultWidth = 40f
    var minCropResultHeight = 40f
    var maxCropResultWidth = 99999f
    var maxCropResultHeight = 99999f
}
