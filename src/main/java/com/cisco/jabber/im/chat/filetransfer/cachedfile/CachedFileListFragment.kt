/*
 * Shows the cached, fully received files kept by JabberFilesManager and works in one of two modes
 * picked from the host activity's intent. In settings mode it hosts a memory-usage child fragment
 * and a long-press action mode that deletes the selected files or copies them to shared storage.
 * In picker mode it hosts a send-button child fragment and hands the chosen file's path back as
 * the activity result. The fragment registers as a file-cache listener in onCreate and unregisters
 * in onDestroy, and each non-in-progress change reloads the list and refreshes the size text.
 * Search text filters the adapter, and a delayed main-thread task announces an empty result to
 * accessibility services.
 */
package com.cisco.jabber.im.chat.filetransfer.cachedfile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.contact.buddylist.EmptyRecycleView
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.service.file.JabberFilesManager
import com.cisco.jabber.setting.BaseSettingFragment
import com.cisco.jabber.system.widgets.SearchView
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.IntunePolicy
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.NetworkUtils
import com.cisco.jabber.utils.PermissionUtils
import com.cisco.jabber.widget.choice.SelectableAdapter
import com.cisco.jabber.widget.choice.SelectionModeHelper
import com.google.android.material.snackbar.Snackbar
import app.compat.AccessibilityUtils
import app.compat.KeyboardUtils
import app.compat.SdkLevels
import app.compat.ActivityFinder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.startup.DialogUtils
import app.startup.ToastHelper

/**
 * Acts as the cache listener, the send-button callback, the search text listener and the adapter's
 * selection listener, so all of these events arrive at this one instance.
 */
class CachedFileListFragment : BaseSettingFragment(),
    JabberFilesManager.FileCacheListener,
    SendButtonFragment.CachedFileSentListener,
    SearchView.TextChangeListener,
    SelectableAdapter.SelectionListener<File> {

    private var mRecyclerView: EmptyRecycleView? = null
    private var mEmptyView: View? = null
    private var noSearchResultsView: View? = null
    /**
     * Created in onCreate, so any callback that runs before onCreate would fail with an
     * uninitialized-property error.
     */
    private lateinit var adapter: CachedFileListAdapter
    /**
     * Read once in onCreate from the activity intent and not changed afterwards; it decides which
     * child fragment exists and how clicks and selection behave.
     */
    private var isFromSettings = false

    /**
     * Registered as a property initializer so the launcher already exists before the fragment
     * starts; the callback either retries the save or shows a snackbar.
     */
    private val storagePermissionLauncher =
        PermissionUtils.registerFragmentPermissionLauncher(this) { allGranted: Boolean ->
            if (allGranted) {
                saveSelectedFiles()
            } else {
                showStoragePermissionDenied()
            }
        }
    /**
     * Bound to the main looper so the delayed accessibility check touches views on the UI thread;
     * one shared handler lets each new query cancel the check posted by the previous one.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private fun addSendFragment(savedInstanceState: Bundle?) {
        // After recreation the child fragment manager restores the earlier send fragment itself,
        // so a new one is added only on a fresh start; commitAllowingStateLoss does not throw if
        // state has already been saved.
        if (savedInstanceState == null) {
            val sendFragment = SendButtonFragment()
            val ft = childFragmentManager.beginTransaction()
            ft.replace(R.id.cached_file_send_layout, sendFragment, FRAG_TAG_SEND_BUTTON)
            ft.commitAllowingStateLoss()
        }
    }

    override fun onSendClicked() {
        // Does nothing unless exactly one file is selected.
        if (adapter.singleSelectedItem != null) {
            val path = adapter.singleSelectedItem!!.path
            // On mobile data a file whose size helper returns 5 or more, such as 6, triggers a
            // confirmation dialog; the same file over another network is returned at once.
            if (NetworkUtils.isMobileDataConnected() &&
                (ChatUtils.fileSizeInMegabytes(path) >= 5)) {
                showLargeFileWarning(path)
            } else {
                returnFilePath(path)
            }
        }
    }

    override fun onSelectionCountChanged(mode: ActionMode, count: Int) {}

    override fun onQueryChanged(query: CharSequence) {
        // delay before announcing an empty search result to accessibility services
        val TIMEOUT_ACCESSIBILITY = 1000.toLong()
        // The filter runs asynchronously, which is why the empty-view check below waits one second
        // instead of running now.
        adapter.getFilter().filter(query)

        // if having done more than one search, clear all accessibility callbacks
        handler.removeCallbacksAndMessages(null)

        // give time for the empty view to refresh before sending the accessibility event
        handler.postDelayed({
            // check for valid context
            if (isAdded) {
                // Announces only when the no-results view is still showing after the delay and
                // accessibility is on; isAdded guards requireContext against a detached fragment.
                if (noSearchResultsView != null
                    && noSearchResultsView!!.visibility == View.VISIBLE
                    && AccessibilityUtils.isAccessibilityEnabled(requireContext())
                ) {
                    AccessibilityUtils.announce(noSearchResultsView!!, R.string.search_item_state_no_result)
                }
            }
        }, TIMEOUT_ACCESSIBILITY)
    }

    override fun onSingleSelectionCleared() {}

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // Deletion covers every selected file; the memory bar is refreshed only in settings mode
        // because only that mode adds it.
        if (item.itemId == R.id.delete) {
            Logger.info(
                Logger.LoggerModule.IM,
                this@CachedFileListFragment,
                "onActionItemClicked",
                "delete file"
            )
            JabberFilesManager.getInstance()
                .deleteFiles(adapter.selectedItems.toTypedArray())

            if (isFromSettings) {
                refreshMemoryBar()
            }
        } else if (item.itemId == R.id.save_to_local) {
            val permissions = PermissionUtils.mediaPermissions
            // When the media permissions are already held the save starts at once; otherwise the
            // launcher asks for them and its callback decides.
            if (PermissionUtils.fragmentHasPermissions(this, *permissions)) {
                saveSelectedFiles()
            } else {
                storagePermissionLauncher.launch(permissions)
            }
        }
        // Reports every action item as handled, including ids that match neither branch.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra defaults to true, so an intent without it opens settings mode.
        isFromSettings = requireActivity().intent.getBooleanExtra(
            "KEY_IS_FROM_SETTINGS",
            true
        )

        // Settings mode gets long-press selection for the action mode, while picker mode gets
        // plain selection for choosing the file to send.
        adapter = CachedFileListAdapter(activity)
        adapter.setLongPressToSelect(isFromSettings)
        adapter.setSelectionEnabled(!isFromSettings)
        adapter.setSelectionListener(this)
        adapter.setSelectionHelper(SelectionModeHelper())
        // Paired with removeFileListener in onDestroy; without that removal the manager would keep
        // calling a destroyed fragment.
        JabberFilesManager.getInstance().addFileListener(this)
    }

    override fun onCachedFileChanged(
        fileName: String,
        newInfo: JabberFilesManager.CachedFileInfo
    ) {
        // In-progress updates are skipped, so the list is reloaded only when a file reaches
        // another status.
        if (newInfo.status != JabberFilesManager.CACHED_FILE_STATUS.IN_PROGRESS) {
            if (isFromSettings) {
                refreshMemoryBar()
            }
            refreshSendSize()
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        Logger.info(Logger.LoggerModule.IM, this, "onCreateActionMode", null)
        requireActivity().menuInflater.inflate(R.menu.cached_file_list_menu, menu)
        val deleteMenuItem = menu.findItem(R.id.delete)
        // Menu items added to the selection helper are managed by it; save-to-local is hidden and
        // not added when the Intune policy forbids saving.
        adapter.selectionHelper!!.addMenuItem(deleteMenuItem)
        val canSaveToLocation = IntunePolicy.instance.canSaveToLocation()
        val saveToLocalItem = menu.findItem(R.id.save_to_local)
        saveToLocalItem.isVisible = canSaveToLocation
        if (canSaveToLocation) {
            adapter.selectionHelper!!.addMenuItem(saveToLocalItem)
        }
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cached_file_list, container, false)
    }

    override fun onDestroy() {
        // hideLoading also clears a loading indicator that an interrupted copy may have left
        // showing.
        JabberFilesManager.getInstance().removeFileListener(this)
        hideLoading()
        super.onDestroy()
    }

    override fun onDestroyActionMode(mode: ActionMode) {}

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends any active selection mode so the action bar does not outlive the view.
        adapter.finishSelectionMode()
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        Logger.info(Logger.LoggerModule.IM, this, "onPrepareActionMode", null)
        // Returning false reports that the menu needed no changes.
        return false
    }

    override fun onStart() {
        super.onStart()
        // Reloads on every start so files that changed while the fragment was stopped appear.
        refreshSendSize()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view.findViewById(android.R.id.list)
        mEmptyView = view.findViewById(R.id.empty_view)
        noSearchResultsView = view.findViewById(R.id.no_search_results)

        // Exactly one child fragment is added, matching the mode, so the other tag lookup returns
        // null and its refresh is a no-op.
        if (isFromSettings) {
            addMemoryBarFragment(savedInstanceState)
        } else {
            addSendFragment(savedInstanceState)
        }
        setTitleRes(R.string.cached_files)
        mRecyclerView?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        mRecyclerView?.adapter = adapter
        // Starts with the regular empty view, not the search one.
        updateEmptyView(false)
        mRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any scroll state change hides the soft keyboard opened by the search field.
                KeyboardUtils.hideKeyboard(activity)
            }
        })
    }

    override fun onItemClicked(view: View, file: File) {
        if (isFromSettings) {
            // In settings mode a tap copies the file to the media store; in picker mode it updates
            // the single choice and shows the file's formatted size.
            JabberFilesManager.copyToMediaStore(activity, file)
        } else {
            adapter.refreshSingleChoice()
            val desc = ChatUtils.formatFileSize(file.length())
            updateSendSizeText(desc)
        }
    }

    /**
     * Points the list at the empty view that fits the current state and hides the other one so
     * both never show at once.
     */
    fun updateEmptyView(isSearching: Boolean) {
        if (isSearching) {
            mEmptyView?.visibility = View.GONE
            mRecyclerView?.setEmptyView(noSearchResultsView)
        } else {
            noSearchResultsView?.visibility = View.GONE
            mRecyclerView?.setEmptyView(mEmptyView)
        }
        mRecyclerView?.visibility = View.VISIBLE
    }

    private fun addMemoryBarFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            val memoryFragment = MemoryUsageFragment()
            val ft = childFragmentManager.beginTransaction()
            ft.replace(R.id.memory_bar_layout, memoryFragment, FRAG_TAG_MEMORY_BAR)
            ft.commitAllowingStateLoss()
        }
    }

    private fun refreshMemoryBar() {
        // The cast is nullable, so in picker mode, where no memory bar exists, nothing happens.
        val fragment = childFragmentManager.findFragmentByTag(
            FRAG_TAG_MEMORY_BAR
        ) as MemoryUsageFragment?
        fragment?.updateMemoryBar()
    }

    private fun refreshSendSize() {
        // Replaces the adapter's data with the current list of completed files.
        val files =
            JabberFilesManager.getInstance().listCompletedFiles()
        adapter.setFiles(files, null)

        // Size text is kept only in selection mode; an empty string clears it when nothing is
        // selected.
        if (adapter.isSelectionEnabled) {
            if (adapter.singleSelectedItem == null) {
                updateSendSizeText("")
            } else {
                val desc = ChatUtils.formatFileSize((adapter.singleSelectedItem)!!.length())
                updateSendSizeText(desc)
            }
        }
    }

    private fun saveSelectedFiles() {
        val selectedFiles = adapter.selectedItems
        startCopyFileTask(selectedFiles.toTypedArray())
    }

    private fun returnFilePath(path: String?) {
        val intent = Intent()
        intent.putExtra(
            "KEY_PREVIEW_FILE_PATH", path
        )
        // The caller reads the path from the extra; finishing right after delivers the result.
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    private fun showLargeFileWarning(path: String) {
        // Continue returns the path; the other button finishes without setting a result, so the
        // caller gets RESULT_CANCELED.
        DialogUtils.showTwoButtonDialog(requireActivity(),
            getString(R.string.filetransfer_big_size_file_notification_title),
            getString(R.string.filetransfer_big_size_file_notification_string),
            R.string.filetransfer_big_size_file_notificaiton_continue,
            { _: DialogInterface?, _: Int -> returnFilePath(path) }) { _: DialogInterface?, _: Int ->
                activity?.finish()
            }
    }

    private fun showStoragePermissionDenied() {
        ActivityFinder.showSnackbar(activity, view, R.string.permission_storage_not_granted, Snackbar.LENGTH_LONG)
    }

    private fun startCopyFileTask(files: Array<File>) {
        // Tied to the view's lifecycle, so the coroutine is cancelled if the view is destroyed
        // mid-copy.
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch {
            Logger.info(
                Logger.LoggerModule.IM, CachedFileListFragment::class.java, "startCopyFileTask",
                "%s files to be copied", files.size
            )
            var totalSize: Long = 0
            for (selectedItem in files) {
                totalSize += selectedItem.length()
            }
            // Integer division truncates: 11,534,336 bytes gives 11 and shows the loader, while a
            // total of 10.5 MiB gives 10 and does not.
            val showLoading = (totalSize / 1024 / 1024 > 10)
            if (showLoading) {
                showLoading(R.string.saving_to_local)
            }

            // The copy runs on the IO dispatcher, and execution resumes on the main thread for the
            // UI work below.
            val res = withContext(Dispatchers.IO) {
                ChatUtils.copyFilesToDownloads(*files)
            }

            if (showLoading) {
                hideLoading()
            }

            if (res) {
                // The directory named in the message depends on the SDK level: the public
                // Downloads folder from Q on, otherwise the manager's legacy received folder.
                val message: String = if (SdkLevels.isAtLeastQ) {
                    getString(
                        R.string.save_to_local_successfully,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    )
                } else {
                    getString(
                        R.string.save_to_local_successfully,
                        JabberFilesManager.getInstance().legacyReceivedDir
                    )
                }
                // The application context keeps the toast valid even if the fragment detached
                // during the copy.
                ToastHelper.makeToastFromText(
                    JabberApplication.getAppContext(),
                    message,
                    Toast.LENGTH_LONG
                ).show()

                // childFragmentManager is used only while the fragment is still attached.
                if (isAdded) {
                    refreshMemoryBar()
                }
            } else {
                ToastHelper.makeErrorToastFromResource(
                    JabberApplication.getAppContext(),
                    R.string.error_occured_when_saving_file,
                    0
                ).show()
            }
        }
    }

    /**
     * "Find" the fragment in order to update displayed size of cached file list when user selects or unselects files
     */
    private fun updateSendSizeText(size: String) {
        // Returns null in settings mode, where no send fragment is added, and the update is then
        // skipped.
        val fragment = childFragmentManager.findFragmentByTag(
            FRAG_TAG_SEND_BUTTON
        ) as SendButtonFragment?
        fragment?.updateSizeText(size)
    }

    companion object {
        /**
         * Fragment tag used when searching for the right fragment.
         */
        private const val FRAG_TAG_SEND_BUTTON: String = "cached_file_send_fragment"

        /**
         * Tag under which the memory-usage child fragment is added and later found for refreshes.
         */
        private const val FRAG_TAG_MEMORY_BAR = "cached_file_memory_bar_fragment"
    }
}
