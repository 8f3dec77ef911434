/*
 * Directory group search runs here as the user types: trimmed query changes go to
 * DirectorySearchDelegate, whose notifier sends results to the adapter and start/stop events to
 * stateListener, which switches the empty view between searching and empty states. Tapping a group
 * sends its trimmed name to the parent fragment when that fragment implements
 * OnGroupSelectedListener, then clears the list. Observers are registered in onCreate and removed
 * in onDestroy, while the views are bound later in onViewCreated.
 */
package com.cisco.jabber.contact.ad

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.cisco.im.intune.R
import com.cisco.jabber.common.widget.EmptyRecyclerLayout
import com.cisco.jabber.contact.search.SearchItemStateView
import com.cisco.jabber.jcf.contactservicemodule.DirectoryGroupInfo
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.contact.delegate.DirectorySearchDelegate
import com.cisco.jabber.system.widgets.SearchView
import com.cisco.jabber.ui.attachScrollListener

class AdSearchFragment : Fragment(), SearchView.TextChangeListener {

    private var groupListener: OnGroupSelectedListener? = null
    private lateinit var mAdapter: DirectoryAdapter
    private lateinit var mDelegate: DirectorySearchDelegate
    private var query: String? = null
    private lateinit var mEmptyRecyclerLayout: EmptyRecyclerLayout
    private lateinit var mEmptyView: SearchItemStateView

    /**
     * Results are not handled here; the adapter, registered as its own observer on the same
     * notifier, receives them.
     */
    private val stateListener: DirectorySearchDelegate.SearchListener = object : DirectorySearchDelegate.SearchListener {
        override fun onResults(results: List<DirectoryGroupInfo>) {
        }

        override fun onStart() {
            mEmptyView.setState(SearchItemStateView.State.SEARCHING)
        }

        override fun onStopped(error: Boolean) {
            mEmptyView.setState(SearchItemStateView.State.EMPTY)
        }
    }

    /**
     * Defined by Fragments that want to be notified when the user selects a group from the group list.
     */
    interface OnGroupSelectedListener {

        /**
         * Called when the user has selected the specified group name from the group list.
         */
        fun onGroupSelected(groupName: String)
    }

    /**
     * The view check matters because mEmptyRecyclerLayout is only set in onViewCreated; reading it
     * earlier would throw. The list is shown only while the delegate reports that a search was
     * started.
     */
    private fun updateEmptyState() {
        if (view != null) {
            val isSearching = mDelegate.search(query)
            mEmptyRecyclerLayout.visibility = if (isSearching) View.VISIBLE else View.GONE
        }
    }

    private fun onAdapterItemClick(view: View, pos: Int, id: Long) {
        val directory = mAdapter.getItem(pos) as DirectoryGroupInfo
        // Trimming with it <= ' ' strips spaces and control characters from both ends.
        val groupName = directory.groupName.trim { it <= ' ' }

        if (groupListener != null) {
            groupListener!!.onGroupSelected(groupName)
        }

        mAdapter.clear()

        mEmptyRecyclerLayout.visibility = View.GONE
        // Storing the chosen name as the query means that if the search text then changes to that
        // same name, onQueryChanged sees equal text and starts no new search.
        query = groupName
    }

    override fun onQueryChanged(query: CharSequence) {
        val trimmedQuery = query.toString().trim { it <= ' ' }
        // TextUtils.equals accepts a null stored query; typing " sales " after "sales" trims to
        // the same text and does not search again.
        if (!TextUtils.equals(this.query, trimmedQuery)) {
            this.query = trimmedQuery
            updateEmptyState()
        }
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        // Only the parent fragment is checked, so when the fragment is hosted directly by an
        // activity the listener stays null and clicks notify no one.
        if (parentFragment is OnGroupSelectedListener) {
            this.groupListener = parentFragment as OnGroupSelectedListener
        }
    }

    @SuppressLint("ImplicitSamInstance")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        mAdapter = DirectoryAdapter(activity)
        mAdapter.setOnItemClickListener { view, pos, id -> this.onAdapterItemClick(view, pos, id) }

        mDelegate = JcfServiceManager.getInstance().contactManager.searchDelegate
        // Registering here and unregistering in onDestroy ties both observers to the fragment
        // instance rather than its view.
        mDelegate.searchNotifier.registerObserver(stateListener)
        mDelegate.searchNotifier.registerObserver(mAdapter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ad_search, container, false)
    }

    override fun onDestroy() {
        mDelegate.searchNotifier.unregisterObserver(stateListener)
        mDelegate.searchNotifier.unregisterObserver(mAdapter)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        mEmptyRecyclerLayout = ViewCompat.requireViewById(view, R.id.recycler_view)
        mEmptyRecyclerLayout.recyclerView.layoutManager = LinearLayoutManager(activity)
        mEmptyRecyclerLayout.recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        mEmptyRecyclerLayout.setAdapter(mAdapter)
        mEmptyRecyclerLayout.recyclerView.attachScrollListener()
        // The cast assumes the layout's empty view is a SearchItemStateView and throws otherwise.
        mEmptyView = mEmptyRecyclerLayout.emptyView as SearchItemStateView
    }

    override fun onViewStateRestored(state: Bundle?) {
        super.onViewStateRestored(state)
        // Only a restore with saved state re-runs the search for the current query, so list
        // visibility matches it again; a fresh start leaves the layout as inflated.
        if (state != null) {
            updateEmptyState()
        }
    }
}
