package com.telvovel.ezchat.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.sqlcipher.database.SupportFactory

@Database(
    entities = [ThreadEntity::class, MessageEntity::class, SeenAppEntity::class, SmsPrefEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun dao(): ChatDao

    companion object {
        /** The database file is encrypted by SQLCipher under a passphrase that KeyStoreCrypto keeps. */
        fun openEncrypted(context: Context): ChatDatabase =
            Room.databaseBuilder(context.applicationContext, ChatDatabase::class.java, "ezchat.db")
                .openHelperFactory(SupportFactory(KeyStoreCrypto.databasePassphrase(context)))
                .build()
    }
}
