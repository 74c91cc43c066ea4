// STAND-IN for SQLCipher's net.sqlcipher.database.SupportFactory (net.zetetic:android-database-sqlcipher).
// The real class needs SQLCipher's native library, which is built for Android devices and can't
// load on the JVM that runs Robolectric. This class has the same name and constructor and opens the
// same database through androidx.sqlite's framework helper, WITHOUT encryption; test-classes come
// before target/classes on the test class path, so tests and the launcher take it. The app ships
// and compiles against the real one.
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportFactory(@Suppress("UNUSED_PARAMETER") passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
