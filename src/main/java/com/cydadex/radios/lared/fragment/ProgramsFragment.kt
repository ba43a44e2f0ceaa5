/*
 * Shows program Content items in a two-column grid, loaded from ContentApiClient, with a progress
 * bar while the list is empty and an error view when a request leaves it empty. onCreateView
 * builds one programs list and hands it to the grid adapter. onViewCreated then finds the error
 * view and starts the request. The request's callbacks refill that same list in place and notify
 * the adapter. Tapping a cell opens ProgramActivity for that item's id.
 */
package com.cydadex.radios.lared.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.ProgramActivity
import com.cydadex.radios.lared.network.RequestEntityListListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.ContentApiClient
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.view.adapter.ProgramsGridAdapter
import com.cydadex.radios.lared.view.decoration.SpacesItemDecoration

class ProgramsFragment : Fragment(), ProgramsGridAdapter.OnItemSelectedListener {

    private var programs: ArrayList<Content>? = null
    private var recyclerView: RecyclerView? = null
    private var programsProgress: ProgressBar? = null
    private var contentError: View? = null
    private var programsGridAdapter: ProgramsGridAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_programs, container, false)

        programs = ArrayList()

        programsProgress = view.findViewById(R.id.programs_progress) as ProgressBar

        recyclerView = view.findViewById(R.id.programs_recycler_view) as RecyclerView
        recyclerView?.setHasFixedSize(true)

        // The span count of 2 matches the 2 passed to SpacesItemDecoration below, so change both
        // together.
        val layoutManager = GridLayoutManager(activity, 2)
        recyclerView?.layoutManager = layoutManager

        val space = resources.getDimensionPixelSize(R.dimen.line)

        recyclerView?.addItemDecoration(SpacesItemDecoration(space, 2))

        programsGridAdapter = ProgramsGridAdapter(activity, this, programs)
        recyclerView?.adapter = programsGridAdapter

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Found before requestPrograms runs, so showContentError in either callback can reach it.
        this.contentError = view.findViewById(R.id.content_error)
        this.requestPrograms()
    }

    override fun onResume() {
        super.onResume()

        AnalyticsManager.getInstance().trackPageView("Pantalla Programas", "https://www.radio.example/contenidos/programas.html")
    }

    private fun requestPrograms() {
        Log.d(TAG, "requestPrograms")

        if (programsProgress != null) {
            // The spinner shows only while nothing has loaded: on first load the list was just
            // created empty, so it shows; a repeat request with items already present keeps it
            // hidden.
            programsProgress?.visibility = if (programs != null && programs!!.size == 0) View.VISIBLE else View.GONE
        }

        ContentApiClient.getPrograms(activity, object : RequestEntityListListener<Content> {
            override fun onResponse(objects: List<Content>) {
                // Clearing and refilling in place keeps the adapter's reference valid before
                // notifyDataSetChanged redraws the grid.
                programs?.clear()
                programs?.addAll(objects)
                programsGridAdapter?.notifyDataSetChanged()

                programsProgress?.visibility = View.GONE

                // The error view appears only when the response held zero items.
                showContentError(programs != null && programs!!.size == 0)
            }

            override fun onError(e: RequestException) {
                programsProgress?.visibility = View.GONE

                // On failure, items loaded earlier stay visible, and the error view appears only
                // if none were loaded.
                showContentError(programs != null && programs!!.size == 0)
            }
        })

    }

    private fun showContentError(visible: Boolean) {
        contentError?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onItemSelected(position: Int) {
        // The id comes from the item at the tapped adapter position and is passed on as is.
        val id = programs?.get(position)?.id
        startActivity(ProgramActivity.newIntent(context, id))
    }

    companion object {

        private val TAG = ProgramsFragment::class.java.simpleName
    }
}
