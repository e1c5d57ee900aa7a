/*
 * Builds the app's shared services in onCreate and exposes them as properties with private
 * setters, so other classes can read them but not replace them. The order of construction matters:
 * crypto and the device store come first, then identity and the Candado client, then the bridge,
 * the panic API and the controllers that depend on them. The lambdas given to the bridge and the
 * panic API read connectivity and identity state each time they are called, not once at
 * construction.
 */
package com.briberia.angelguard

import android.app.Application
import com.briberia.angelguard.data.NoticesStore
import com.briberia.angelguard.data.SosController
import com.briberia.angelguard.data.VinculoController
import com.briberia.angelguard.identity.DeviceCrypto
import com.briberia.angelguard.identity.DeviceIdentity
import com.briberia.angelguard.identity.DeviceResolve
import com.briberia.angelguard.identity.DeviceStore
import com.briberia.angelguard.net.CandadoClient
import com.briberia.angelguard.net.ConnectivityMonitor
import com.briberia.angelguard.net.NeshamaBridge
import com.briberia.angelguard.net.PanicApi

/** Composición manual de dependencias (sin DI framework). */
class AngelGuardApp : Application() {

    /**
     * Each lateinit property stays unset until onCreate assigns it, and reading one before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var noticesStore: NoticesStore
        private set
    lateinit var connectivityMonitor: ConnectivityMonitor
        private set
    lateinit var deviceCrypto: DeviceCrypto
        private set
    lateinit var deviceStore: DeviceStore
        private set
    lateinit var deviceIdentity: DeviceIdentity
        private set
    lateinit var candadoClient: CandadoClient
        private set
    lateinit var neshamaBridge: NeshamaBridge
        private set
    lateinit var panicApi: PanicApi
        private set
    lateinit var sosController: SosController
        private set
    lateinit var vinculoController: VinculoController
        private set

    override fun onCreate() {
        super.onCreate()

        noticesStore = NoticesStore(this)
        connectivityMonitor = ConnectivityMonitor(this)
        deviceCrypto = DeviceCrypto()
        deviceStore = DeviceStore(this)
        deviceIdentity = DeviceIdentity(deviceCrypto, deviceStore)
        candadoClient = CandadoClient(deviceCrypto, deviceStore)
        // hasLocalLink returns true when either Wi-Fi or cellular is up, read from the monitor's
        // current state value on every call.
        neshamaBridge = NeshamaBridge(
            candado = candadoClient,
            hasLocalLink = {
                val s = connectivityMonitor.state.value
                s.wifi || s.cellular
            },
            deviceReady = { deviceIdentity.isReady() },
            candadoUserId = { deviceIdentity.candadoUserIdOrNull() },
        )
        panicApi = PanicApi(
            resolveProvider = {
                if (!deviceIdentity.isReady()) {
                    // If the identity is not ready, the provider returns null instead of building
                    // an envelope.
                    null
                } else {
                    DeviceResolve.envelope(deviceCrypto, deviceStore)
                }
            },
        )
        sosController = SosController(
            app = this,
            noticesStore = noticesStore,
            panicApi = panicApi,
            deviceIdentity = deviceIdentity,
            neshama = neshamaBridge,
        )
        // VinculoController gets the same panicApi and deviceIdentity instances that SosController
        // uses.
        vinculoController = VinculoController(panicApi, deviceIdentity)
    }
}
