/*
 * Builds and fills a scrolling list of content rows, either for the home screen or, when the host
 * is ProgramActivity, for a single program. loadData makes sure a client token exists, loadHome
 * fetches the row list and frames it with fixed rows, and loadDetails then fires one request per
 * slider or rail row, each of which fills its own row in place by index. The contents list feeds
 * both the adapter and the pinned-header decoration, so each change to it is followed by a notify
 * call. LoadHomeListener hears when loading ends: once per detail request, or once when there is
 * none, and also on failed requests.
 */
package com.cydadex.radios.lared.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.ProgramActivity
import com.cydadex.radios.lared.network.RequestEntityListListener
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.ContentApiClient
import com.cydadex.radios.lared.network.api.LoginApiClient
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.Slider
import com.cydadex.radios.lared.network.api.model.Token
import com.cydadex.radios.lared.view.adapter.HomeContentAdapter
import com.cydadex.radios.lared.view.decoration.HeaderItemDecoration
import com.cydadex.radios.lared.view.model.LiveViewModel

class HomeContentFragment : Fragment() {

    private var contentAdapter: HomeContentAdapter? = null
    private var mainRecyclerView: RecyclerView? = null

    /**
     * Told that loading has ended; one load can call onLoadFinish several times, once per slider
     * or rail request, whether that request succeeds or fails.
     */
    interface LoadHomeListener {
        fun onLoadFinish()
    }

    private var loadHomeListener: LoadHomeListener? = null

    fun setLoadHomeListener(listener: LoadHomeListener?) {
        loadHomeListener = listener
    }
    private lateinit var liveViewModel: LiveViewModel
    /**
     * Rows in display order; the adapter and the header decoration both index into it, and each
     * successful top-level response clears and rebuilds it.
     */
    private val contents: ArrayList<Content> = ArrayList()
    /**
     * Set once in onCreate from the host activity; it picks which request loadHome makes and which
     * fixed rows frame the result.
     */
    private var isContentTypeProgram = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsManager.getInstance().trackPageView("Detalle Programa", "")
        isContentTypeProgram = activity is ProgramActivity
        activity?.let {
            liveViewModel = ViewModelProviders.of(it).get(LiveViewModel::class.java)
            // The adapter may not exist yet when the view model first emits, in which case that
            // value is dropped; onCreateView creates the adapter later.
            liveViewModel.isShowingMAM().observe(this, Observer { mamShown ->
                contentAdapter?.let { contentAdapter ->
                    contentAdapter.mamVisibilityChanged(mamShown)
                }
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val homeView = inflater.inflate(R.layout.fragment_home_content, container, false)

        mainRecyclerView = homeView.findViewById(R.id.main_recycler_view)
        mainRecyclerView?.layoutManager = LinearLayoutManager(activity)
        // The adapter receives this fragment's contents list, which is still empty here and is
        // filled later by loadHome.
        contentAdapter = HomeContentAdapter(contents, activity!!)
        mainRecyclerView?.isNestedScrollingEnabled = true
        mainRecyclerView?.adapter = contentAdapter

        mainRecyclerView?.let {
            // Rows of type header stay pinned while scrolling
            val headerItemDecoration = HeaderItemDecoration(it) isHeader@{ position ->
                if (position < 0 || contents.size <= position) {
                    // Positions outside the list, such as a negative one or an index past a
                    // rebuilt shorter list, count as not a header instead of throwing.
                    return@isHeader false
                }
                return@isHeader contents[position].type.equals(HomeContentAdapter.CONTENT_TYPE_HEADER)
            }
            it.addItemDecoration(headerItemDecoration)
        }

        val topButton = homeView.findViewById<FloatingActionButton>(R.id.top_button)
        topButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Jumps straight to the first row without a smooth scroll.
                mainRecyclerView?.scrollToPosition(0)
            }
        })

        // Loading starts only after the adapter is attached, so the first notify call reaches it.
        loadData()

        return homeView
    }

    fun loadData() {
        // When getInstance returns null the token check is skipped and loadHome runs directly.
        val myApplication = MyApplication.getInstance()
        // Without a client token the home request is delayed until the client login succeeds and
        // the token is saved; if that login fails, nothing is loaded and the listener is told the
        // load finished.
        if (myApplication != null && myApplication.clientAccessToken == null)
            LoginApiClient.loginWithClientCredentials(activity, object : RequestEntityListener<Token> {
                override fun onResponse(entity: Token) {
                    PreferencesManager.saveClientToken(entity)
                    loadHome()
                }

                override fun onError(exception: RequestException) {
                    loadHomeListener?.onLoadFinish()
                }
            })
        else
            loadHome()
    }

    fun loadHome() {
        if (isContentTypeProgram) {
            // Without a program id in the intent the method returns with no request and no
            // onLoadFinish call.
            val programId = activity?.intent?.extras?.getString(ProgramActivity.EXTRA_PROGRAM_ID) ?: return
            ContentApiClient.getProgram(activity, programId, object : RequestEntityListListener<Content> {
                override fun onResponse(entityList: List<Content>) {
                    contents.clear()
                    val footer = Content()
                    footer.type =  HomeContentAdapter.CONTENT_TYPE_FOOTER

                    // Program rows are just the headered list and a footer, with no weather or ad
                    // row.
                    contents.addAll(addHeaders(entityList))
                    contents.add(footer)

                    loadDetails()
                }

                override fun onError(exception: RequestException) {
                    loadHomeListener?.onLoadFinish()
                }
            })
        } else {
            ContentApiClient.getHome(activity, object : RequestEntityListListener<Content> {
                override fun onResponse(entityList: List<Content>) {
                    contents.clear()

                    val weather = Content()
                    weather.type = HomeContentAdapter.CONTENT_TYPE_WEATHER
                    val ad = Content()
                    ad.type = HomeContentAdapter.CONTENT_TYPE_ADS
                    val footer = Content()
                    footer.type =  HomeContentAdapter.CONTENT_TYPE_FOOTER

                    // Weather and ad rows lead the home list, so API rows start at index 2; for
                    // example [rail A, slider B] becomes [weather, ads, header A, rail A, slider
                    // B, footer], leaving rail A at 3 and slider B at 4.
                    contents.add(weather)
                    contents.add(ad)
                    contents.addAll(addHeaders(entityList))
                    contents.add(footer)

                    loadDetails()
                }

                override fun onError(exception: RequestException) {
                    loadHomeListener?.onLoadFinish()
                }
            })
        }
    }

    fun loadDetails() {
        // All rows are shown before their details arrive; each detail reply then refreshes only
        // its own row.
        contentAdapter?.notifyDataSetChanged()
        contents.forEachIndexed { index, content ->
            if (content.type.equals(ContentApiClient.TYPE_SLIDER))
                // The row's index is passed along so the reply can fill that row; a null id here
                // throws.
                loadSlider(content.id!!, index)
            else if (content.type.equals(ContentApiClient.TYPE_RAIL))
                getContentGroup(content.id!!, index)
        }
        // With no slider or rail row no request reports back, so the load ends here.
        if (contents.none { it.type.equals(ContentApiClient.TYPE_SLIDER) || it.type.equals(ContentApiClient.TYPE_RAIL) })
            loadHomeListener?.onLoadFinish()
    }

    /**
     * Inserts a header row carrying the rail's title before every rail; here contents is the
     * parameter, not the field. For example [slider, rail X, rail Y] gives [slider, header X, rail
     * X, header Y, rail Y].
     */
    fun addHeaders(contents: List<Content>): List<Content> {
        val contentWithHeaders = ArrayList<Content>()
        contents.forEachIndexed { index, content ->
            if (contents[index].type.equals(ContentApiClient.TYPE_RAIL)) {
                val header = Content()
                header.type = HomeContentAdapter.CONTENT_TYPE_HEADER
                header.title = content.title
                contentWithHeaders.add(header)
            }
            contentWithHeaders.add(content)
        }
        // Returns a read-only copy of the built list.
        return contentWithHeaders.toList()
    }

    private fun loadSlider(contentId: String, position: Int) {
        ContentApiClient.getSlider(activity, contentId, object : RequestEntityListListener<Slider> {


            override fun onResponse(entityList: List<Slider>) {
                // The row's sliders are replaced, not appended, so a repeated load leaves no
                // duplicates.
                contents[position].sliders.clear()
                contents[position].sliders.addAll(entityList)
                contentAdapter?.notifyItemChanged(position)
                loadHomeListener?.onLoadFinish()
            }

            override fun onError(exception: RequestException) {
                loadHomeListener?.onLoadFinish()
            }
        })

    }

    private fun getContentGroup(contentId: String, position: Int) {
        // Without an attached activity no request is made and onLoadFinish is not called for this
        // rail.
        activity?.let {
            ContentApiClient.getContentGroup(it, contentId, object :
                RequestEntityListListener<Content> {
                override fun onResponse(entityList: List<Content>) {
                    // Each child records the index of the rail row it belongs to.
                    entityList.forEach { content ->
                        content.parentPosition = position
                    }
                    contents[position].contentGroups.clear()
                    contents[position].contentGroups.addAll(entityList)
                    contentAdapter?.notifyItemChanged(position)
                    loadHomeListener?.onLoadFinish()
                }

                override fun onError(exception: RequestException) {
                    loadHomeListener?.onLoadFinish()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws every row when the screen comes back to the foreground.
        contentAdapter?.notifyDataSetChanged()
    }

}
