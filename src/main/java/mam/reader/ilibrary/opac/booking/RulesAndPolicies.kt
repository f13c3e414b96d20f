/*
 * Shows the static rules-and-policies page, the second page of the booking pager. It only inflates
 * its layout and holds no state or listeners.
 */
package mam.reader.ilibrary.opac.booking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import mam.reader.ibalikpapan.R

class RulesAndPolicies : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rules_and_policies, container, false)

    }

}
