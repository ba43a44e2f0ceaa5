/*
 * Hosts the login and registration screens as tabs in a ViewPager. onCreateView builds two lists,
 * one of titles and one of fragments, which must match index by index. It hands them to a pager
 * adapter backed by the child fragment manager and links the tab strip to the pager. An email, if
 * supplied, is forwarded to the login page. onDestroy hides the soft keyboard for whichever view
 * still has focus.
 */
package com.cydadex.radios.lared.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.view.adapter.FragmentsPagesAdapter

class UserFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_account, container, false)
        val titles  = ArrayList<String>()
        val fragments = ArrayList<Fragment>()
        //Login fragment.
        val email : String? = arguments?.getString(EXTRA_EMAIL) ?: activity?.intent?.extras?.getString(EXTRA_EMAIL)
        // The email comes from newInstance(email)'s arguments, else from the host activity's intent,
        // and may be null.
        fragments.add(LoginFragment.newInstance(email))
        // Login sits at index 0 in both lists, so it is the first tab.
        titles.add(getString(R.string.login))
        //Registration fragment.
        titles.add(getString(R.string.registration))
        // The title is added before the fragment here, but both lists end at index 1, so the
        // pairing still holds.
        fragments.add(RegistrationFragment.newInstance())
        // The pages are nested inside this fragment, so they are managed by childFragmentManager
        // rather than the activity's manager.
        val pagerAdapter = FragmentsPagesAdapter(childFragmentManager, fragments, titles)

        val viewPager = rootView.findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = pagerAdapter
        val tabLayout = rootView.findViewById<View>(R.id.tabs) as TabLayout
        // Creates one tab per adapter page, taking each label from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // activity!! throws when the fragment is detached. The catch turns that, and any other
        // failure, into a printed stack trace instead of a crash.
        try {
            val view: View? = activity!!.currentFocus
            // With nothing focused there is no window token to hide the keyboard from.
            if (view != null) {
                val inputManager =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * The same key is read from the fragment arguments and from the host activity's intent
         * extras.
         */
        val EXTRA_EMAIL="email"
        /**
         * Without arguments, the email falls back to the activity intent or stays null.
         */
        fun newInstance(): UserFragment {
            return UserFragment()
        }
        fun newInstance(email: String): UserFragment {
            val userFragment = UserFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_EMAIL, email)
            userFragment.arguments=bundle
            return userFragment
        }
    }
}
