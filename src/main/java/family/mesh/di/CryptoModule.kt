/*
 * Binds CryptoEngine to TinkCryptoEngine in the singleton component, so each CryptoEngine
 * injection receives whatever Dagger builds for TinkCryptoEngine.
 */
package family.mesh.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import family.mesh.security.CryptoEngine
import family.mesh.security.TinkCryptoEngine

/**
 * CryptoEngine is served by the Tink implementation.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class CryptoModule {
    @Binds
    abstract fun cryptoEngine(engine: TinkCryptoEngine): CryptoEngine
}
