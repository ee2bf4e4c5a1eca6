package com.welvilia.core.providers

import com.welvilia.core.IAppServices

/**
 * Where the app reads the registered IAppServices from. AppServicesInitProvider sets it at start.
 */
object WelviliaServicesProvider {
    var iAppServices: IAppServices? = null
}
