/*
 * Base for fragments that hold a view binding only while their view exists. Subclasses supply
 * bindingInflater and setup, and setup runs once the view is created.
 */
package com.zalvivio.bookreader.baseview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BaseFragment<VB : ViewBinding> : Fragment() {
    private var _binding: VB? = null

    /**
     * Throws when read before onCreateView or after onDestroyView, since _binding is null then.
     */
    protected val binding: VB
        get() = _binding!!

    abstract val bindingInflater: (LayoutInflater, ViewGroup, Boolean) -> VB

    abstract fun setup()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // container must be non-null: a fragment shown without a container view fails here.
        _binding = bindingInflater(inflater, container!!, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
