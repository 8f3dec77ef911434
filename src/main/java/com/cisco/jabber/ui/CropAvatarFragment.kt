/*
 * Lets the user crop an avatar image passed in as the hosting activity's intent data, and returns
 * the crop as an activity result. Glide decodes the Uri into the crop view for display.
 * Separately, Uri2Path resolves the same Uri to a file, which handleResult runs through
 * ImageCompressor and stores in cropFile. OK does nothing until that field is set; then it saves
 * the view's crop as a cache JPEG and finishes with RESULT_OK.
 */
package com.cisco.jabber.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.cisco.im.intune.R
import com.cisco.jabber.contact.AvatarBitmapTarget
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.Uri2Path
import app.ui.binding.CropAvatarBinding
import com.cisco.jabber.ui.requireViewByIdOrThrow
import java.io.File

class CropAvatarFragment : Fragment() {
    private lateinit var binding: CropAvatarBinding
    /**
     * Set by handleResult once the source resolves; onOkClick only checks it for readiness and
     * crops from the view rather than from this file.
     */
    private var cropFile: File? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CropAvatarBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val intent = requireActivity().intent
        // Throws if the activity was started without a data Uri.
        val uri = intent.data!!

        Glide.with(requireContext())
            .asBitmap()
            .load(uri)
            .into(object : AvatarBitmapTarget() {
                override fun onBitmapLoaded(resource: Bitmap) {
                    binding.cropView.setImageBitmap(resource)
                }
            })

        view.requireViewByIdOrThrow(R.id.cancel)
            .setOnClickListener { onCancelClick(it) }

        Uri2Path.uri2Path(requireActivity(), arrayListOf(uri), R.string.empty_string, R.string.empty_string) { selectedFiles ->
            handleResult(selectedFiles)
        }

        view.requireViewByIdOrThrow(R.id.ok)
            .setOnClickListener { onOkClick(it) }
    }

    private fun handleResult(selectedFiles: ArrayList<Uri2Path.SelectedFile>) {
        // Only the first resolved file is used; an empty list throws here.
        val selectedFile = File(selectedFiles[0].path ?: "")
        cropFile = ImageCompressor.compress(selectedFile, 100)
    }

    private fun onCancelClick(view: View) {
        activity?.setResult(Activity.RESULT_CANCELED)
        activity?.finish()
    }

    private fun onOkClick(view: View) {
        // Nothing to save until the source file has been resolved
        cropFile ?: return
        // Created with a unique name in the app cache directory; the caller receives it as a file
        // Uri in the result intent.
        val tempFile = File.createTempFile("avatar-cropped", ".jpg", requireContext().cacheDir)
        val bitmap = binding.cropView.getCroppedImage() ?: return
        FileUtils.saveBitmapAsJpeg(bitmap, tempFile.absolutePath, 90)

        val uri = Uri.fromFile(tempFile)
        val intent = Intent().apply {
            data = uri
        }
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }
}
