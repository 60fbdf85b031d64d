/*
 * Exports the gallery items held by the activity's GalleryViewModel, either as one PDF or as
 * separate JPEG images, and either saves them or hands them to a share chooser. newInstance stores
 * the mode and document name as arguments, and onViewCreated reads them back and wires the action
 * button to the save or share path. A PDF save goes through the system create-document picker,
 * whose result arrives in saveLauncher. A JPEG save writes into the shared Pictures folder on a
 * background coroutine, asking for storage permission first below Android Q. Sharing writes files
 * to a share location and sends their content URIs through a chooser, while disableButton and
 * enableButton bracket the work.
 */
package com.example.forbis.pdfscanner

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.activityViewModels
import com.document.pdfscanner.R
import com.example.forbis.pdfscanner.binding.GalleryBottomSheetBinding
import com.example.forbis.pdfscanner.models.FileItem
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.BasePermissionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Keeps no document data of its own; the items to export always come from the view model, so they
 * are the same list the opening screen holds.
 */
class GalleryBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView, which runs before onViewCreated, so every listener and helper below can
     * rely on it; reading it earlier would throw.
     */
    private lateinit var binding: GalleryBottomSheetBinding
    /**
     * Scoped to the activity, so the sheet sees the same GalleryViewModel instance as the screen
     * that opened it.
     */
    private val viewModel by activityViewModels<GalleryViewModel>()
    /**
     * Remembers the currently selected quality radio, because selectQualityRadio switches the four
     * buttons by hand and must know which one to uncheck.
     */
    private lateinit var checkedQualityButton: RadioButton
    private var galleryName = ""
    /**
     * The label that enableButton restores after the wait text; share mode swaps it so the
     * restored label matches the mode.
     */
    private var saveButtonTextRes = R.string.save
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started.
     */
    private val saveLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only a RESULT_OK result is handled; a cancelled picker leaves the button and the
            // sheet as they were.
            disableButton()
            val uri = result.data?.data
            if (uri == null) {
                Toast.makeText(
                        requireContext(),
                        "Saving file failed.",
                        Toast.LENGTH_LONG
                ).show()
            } else {
                // savePDF writes every item into the picked URI synchronously on the main thread.
                // True shows a success toast and closes the sheet, while false keeps the sheet
                // open with an error.
                if (FileItem.savePDF(viewModel.items, uri)) {
                    Toast.makeText(
                            requireContext(),
                            "Document has been saved successfully",
                            Toast.LENGTH_SHORT,
                    ).show()
                    dismiss()
                } else {
                    Toast.makeText(
                            requireContext(),
                            "Error while saving document",
                            Toast.LENGTH_LONG
                    ).show()
                }
            }
            // Runs after both outcomes, including after dismiss, so the button never stays stuck
            // on the wait text.
            enableButton()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments fall back to SAVE_MODE and an empty document name.
        val mode = arguments?.getInt("mode") ?: SAVE_MODE
        galleryName = arguments?.getString("gallery_name") ?: ""

        // The first tap on a quality option unchecks this button, so it stands for the starting
        // selection.
        checkedQualityButton = binding.highRadioButton

        // Only share mode changes the button's label and icon; save mode keeps what the layout
        // defines.
        if (mode == SHARE_MODE) {
            saveButtonTextRes = R.string.share
            binding.actionButton.setText(R.string.share)
            binding.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share, 0, 0, 0)
        }

        binding.titleText.setText(if (mode == SHARE_MODE) R.string.share else R.string.save)

        // Quality options only apply to JPG output
        binding.typeGroup.setOnCheckedChangeListener { _, checkedId ->
            binding.qualityGroup.visibility =
                    if (checkedId == R.id.radio_button_jpg) View.VISIBLE else View.GONE
        }

        // Every quality button goes through selectQualityRadio, so only the button tapped last
        // stays checked.
        binding.lowRadioButton.setOnClickListener { selectQualityRadio(it as RadioButton) }
        binding.mediumRadioButton.setOnClickListener { selectQualityRadio(it as RadioButton) }
        binding.highRadioButton.setOnClickListener { selectQualityRadio(it as RadioButton) }
        binding.maxRadioButton.setOnClickListener { selectQualityRadio(it as RadioButton) }

        // Tapping a label forwards to its radio via performClick, which runs that radio's click
        // listener above.
        binding.lowLabel.setOnClickListener { binding.lowRadioButton.performClick() }
        binding.mediumLabel.setOnClickListener { binding.mediumRadioButton.performClick() }
        binding.highLabel.setOnClickListener { binding.highRadioButton.performClick() }
        binding.maxLabel.setOnClickListener { binding.maxRadioButton.performClick() }

        binding.actionButton.setOnClickListener {
            if (mode == SHARE_MODE) {
                shareItems()
            } else {
                startSaveFlow()
            }
        }
    }

    /**
     * JPG output on Android Q and later writes through MediaStore without asking for permission;
     * older versions request WRITE_EXTERNAL_STORAGE first. PDF output opens the picker with the
     * gallery name prefilled, and the result is handled by saveLauncher.
     */
    private fun startSaveFlow() {
        if (binding.jpgRadioButton.isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                compressAndSaveImages()
            } else {
                requestStoragePermission()
            }
        } else {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.type = "application/pdf"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_TITLE, galleryName)
            saveLauncher.launch(intent)
        }
    }

    /**
     * The JPG branch runs on an IO coroutine and re-enables the button from the main thread. The
     * PDF branch runs entirely on the calling main thread.
     */
    private fun shareItems() {
        var isJPG = false

        disableButton()

        if (binding.jpgRadioButton.isChecked) {
            isJPG = true

            // The button stays disabled until the main-thread block below re-enables it.
            GlobalScope.launch(Dispatchers.IO) {
                val outputDir = FileItem.getShareDir(requireContext())
                val files = buildShareUris(outputDir)

                withContext(Dispatchers.Main) {
                    // Once the user has closed the sheet, nothing more is shown.
                    if (!isAdded) return@withContext
                    // The list is empty when every item failed to export or when there were no
                    // items.
                    if (files.isEmpty()) {
                        Toast.makeText(
                                requireContext(),
                                "Sharing images failed.",
                                Toast.LENGTH_LONG,
                        ).show()
                    } else {
                        launchShareIntent(files, isJPG)
                    }
                    enableButton()
                }
            }
        } else {
            // The PDF is written to the file from getPdfShareFile through a file URI, then exposed
            // through FileProvider so the receiving app can read it.
            val file = FileItem.getPdfShareFile(requireContext())

            if (FileItem.savePDF(viewModel.items, Uri.fromFile(file))) {
                val files = arrayListOf(FileProvider.getUriForFile(
                        requireContext(),
                        FileItem.getFileProviderName(),
                        file
                ))
                launchShareIntent(files, isJPG)
            } else {
                Toast.makeText(
                        requireContext(),
                        "Sharing PDF failed.",
                        Toast.LENGTH_LONG
                ).show()
            }
            enableButton()
        }
    }

    /**
     * ACTION_SEND_MULTIPLE is used even for a single PDF. FLAG_GRANT_READ_URI_PERMISSION lets the
     * chosen app open the FileProvider URIs.
     */
    private fun launchShareIntent(files: ArrayList<Uri>, isJPG: Boolean) {
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = if (isJPG) "image/jpeg" else "application/pdf"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, galleryName)
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_document)))
    }

    /**
     * Example: with high checked, tapping low unchecks high, stores low and checks it. Tapping the
     * already checked button unchecks it and checks it again.
     */
    private fun selectQualityRadio(button: RadioButton) {
        checkedQualityButton.isChecked = false
        checkedQualityButton = button
        button.isChecked = true
    }

    /**
     * A grant goes straight to compressAndSaveImages. When Android asks for a rationale, a dialog
     * explains the need, and its OK button resumes the request. No other outcome is handled here.
     */
    private fun requestStoragePermission() {
        Dexter.withContext(requireContext())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : BasePermissionListener() {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        compressAndSaveImages()
                    }

                    override fun onPermissionRationaleShouldBeShown(
                            request: PermissionRequest,
                            token: PermissionToken
                    ) {
                        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                        builder.setTitle(R.string.permission_required)
                        builder.setMessage(R.string.permissions_message_storage)
                        builder.setPositiveButton(R.string.ok) { dialog, which ->
                            continueRequest(token, dialog, which)
                        }
                        builder.show()
                    }

                    private fun continueRequest(
                            token: PermissionToken?,
                            dialog: DialogInterface?,
                            which: Int
                    ) {
                        // Resuming the token lets Dexter show the system permission prompt again.
                        token?.continuePermissionRequest()
                    }
                }).check()
    }

    /**
     * Writes one JPEG per item into Pictures/<app name>, using MediaStore on Android Q and later
     * and direct files before that. Success or failure is reported on the main thread.
     */
    private fun compressAndSaveImages() {
        disableButton()

        // DIRECTORY_PICTURES is "Pictures", so this gives a relative path such as Pictures/<app
        // name> for the MediaStore entry.
        val mediaPath = Environment.DIRECTORY_PICTURES + File.separator +
                getString(R.string.app_name)
        val context = requireContext()
        val resolver = context.contentResolver
        // Read here, before the coroutine starts, because it queries the radio buttons. The
        // context and the items are taken here too, as the sheet may be closed meanwhile.
        val quality = getJpegQuality()
        val items = viewModel.items

        GlobalScope.launch(Dispatchers.IO) {
            // Paths are collected only in the pre-Q branch, so only directly written files go to
            // the media scanner.
            val paths = arrayListOf<String>()
            var failed = false
            // Each item is handled on its own. An exception marks the whole run as failed but does
            // not stop the remaining items.
            items.forEach {
                try {
                    val outputStream: OutputStream?

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val imgDataValues = ContentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, "${it.name}.jpg")
                            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            put(MediaStore.Images.Media.RELATIVE_PATH, mediaPath)
                        }
                        // If the insert fails, that item is skipped and counted as failed; the
                        // loop moves on to the next item.
                        val uri = resolver.insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                imgDataValues
                        ) ?: throw IOException("No media store entry for ${it.name}")
                        // The stream writes into the MediaStore entry that was just inserted.
                        outputStream = resolver.openOutputStream(uri)
                    } else {
                        val picsDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES
                        )
                        val appDir = File(picsDir, getString(R.string.app_name))
                        if (!appDir.exists()) {
                            appDir.mkdirs()
                        }
                        // The file is named after the item name. FileOutputStream truncates an
                        // existing file with the same name, so it is overwritten.
                        val file = File(appDir, "${it.name}.jpg")
                        val path = file.absolutePath
                        paths.add(path)
                        outputStream = FileOutputStream(file)
                    }

                    // Each image is decoded from its full path and re-encoded at the quality read
                    // before the coroutine started.
                    val bitmap = BitmapFactory.decodeFile(it.fullPath)
                    // use closes the stream even when compress throws.
                    outputStream.use { stream -> bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    failed = true
                }
            }

            // Scanning makes the directly written pre-Q files visible to gallery apps.
            if (paths.isNotEmpty()) {
                MediaScannerConnection.scanFile(context, paths.toTypedArray(), null, null)
            }

            withContext(Dispatchers.Main) {
                // A failure keeps the sheet open, so the user can try again.
                if (failed) {
                    Toast.makeText(context, "Saving images failed.", Toast.LENGTH_LONG).show()
                    enableButton()
                    return@withContext
                }
                Toast.makeText(
                        context,
                        "Images has been saved successfully",
                        Toast.LENGTH_SHORT,
                ).show()
                enableButton()
                dismiss()
            }
        }
    }

    /**
     * Called from the IO coroutine in shareItems. Returns FileProvider URIs in item order, leaving
     * out items that failed.
     */
    private fun buildShareUris(shareDir: File): ArrayList<Uri> {
        val result = arrayListOf<Uri>()
        viewModel.items.forEach {
            // Shared files are named after each item's timeCreated, so two items with the same
            // value write to the same file.
            val exported = File(shareDir, "${it.timeCreated}.jpg")
            val bitmap = BitmapFactory.decodeFile(it.fullPath)
            val outputStream: FileOutputStream
            try {
                outputStream = FileOutputStream(exported)
                // The quality is read from the radio buttons once for each item.
                outputStream.use { stream -> bitmap.compress(Bitmap.CompressFormat.JPEG, getJpegQuality(), stream) }
                result.add(FileProvider.getUriForFile(
                        requireContext(),
                        FileItem.getFileProviderName(),
                        exported
                ))
            } catch (e: Exception) {
                // Items whose file cannot be created, or whose image cannot be read, are left out
                // of the share
            }
        }
        return result
    }

    /**
     * Maps the selected radio to a JPEG quality: low 25, medium 50, high 75. The max button, or no
     * selection at all, gives 100.
     */
    private fun getJpegQuality(): Int {
        return when {
            binding.lowRadioButton.isChecked -> 25
            binding.mediumRadioButton.isChecked -> 50
            binding.highRadioButton.isChecked -> 75
            else -> 100
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View {
        // The inflated binding is kept in the field so that onViewCreated and the helpers can
        // reach the views.
        val binding = GalleryBottomSheetBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    /**
     * Shows the wait label and blocks repeat taps while an export runs.
     */
    private fun disableButton() {
        val button = binding.actionButton
        button.isEnabled = false
        button.setText(R.string.please_wait)
    }

    /**
     * Restores the label for the current mode rather than the layout's default.
     */
    private fun enableButton() {
        val button = binding.actionButton
        button.isEnabled = true
        button.setText(saveButtonTextRes)
    }

    companion object {
        /**
         * These values are passed through the "mode" argument and compared in onViewCreated.
         */
        const val SAVE_MODE = 1
        const val SHARE_MODE = 2

        /**
         * Builds the sheet with its mode and name stored as arguments, so onViewCreated can read
         * them back.
         */
        fun newInstance(
                galleryName: String,
                mode: Int,
        ): BottomSheetDialogFragment = GalleryBottomSheetDialog().apply {
            this.arguments = Bundle().apply {
                putInt("mode", mode)
                putString("gallery_name", galleryName)
            }
        }
    }
}
