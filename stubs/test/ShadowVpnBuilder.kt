// Stand-in for the device's VPN, which Robolectric lacks: a shadow of VpnService.Builder that takes the
// settings, refuses packages not installed, and keeps the last tunnel's disallowed ones; a file is its TUN.
package icu.bebes.bebes_mobile

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        @Volatile var disallowed = emptyList<String>()
    }

    @RealObject private lateinit var builder: VpnService.Builder
    private val packages = mutableListOf<String>()

    @Implementation fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation fun addDnsServer(address: String) = builder

    @Implementation fun addDisallowedApplication(packageName: String) = builder.also {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        packages += packageName
    }

    @Implementation fun establish(): ParcelFileDescriptor {
        disallowed = packages.toList()
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
