/*
 * Base for screens that build their view binding by reflection and make themselves the
 * application's current activity. A screen that implements BillingManager.Listener is also
 * connected to billing. onViewCreated and then onStartup run last, in that order, and onDestroyed
 * runs before teardown.
 */
package com.tiktok.downloader.wall.picture.base

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.*
import com.tiktok.downloader.wall.picture.ads.appopen.AdAppOpenApplication
import org.koin.android.ext.android.inject
import unnamed.BillingManager
import java.lang.reflect.ParameterizedType

abstract class BaseActivity<T : Any> : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)
    val billingHelper: BillingManager by inject()
    lateinit var viewBinding: T

    abstract fun layoutId(): Int
    abstract fun onViewCreated()
    abstract fun onStartup()
    abstract fun onDestroyed()

    fun isAlive() = !isFinishing && !isDestroyed

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This class moves the registry only to CREATED and DESTROYED, never to STARTED or
        // RESUMED.
        lifecycle.currentState = Lifecycle.State.CREATED
        setContentView(layoutId())
        // The direct superclass must be BaseActivity with a binding type that has a View
        // constructor. For example, BaseActivity<ActivityMainBinding> yields
        // ActivityMainBinding(window.decorView).
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>
        viewBinding = type.getConstructor(View::class.java).newInstance(window.decorView)
        (application as AdAppOpenApplication).activity = this
        (this as? BillingManager.Listener)?.let { billingHelper.connect(this, false, it) }
        onViewCreated()
        onStartup()
    }

    override fun onDestroy() {
        onDestroyed()
        lifecycle.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }
}
