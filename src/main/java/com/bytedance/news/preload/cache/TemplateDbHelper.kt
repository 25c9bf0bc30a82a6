/*
 * Opens the template database as a process-wide singleton, creating the table on first open and
 * rebuilding it on a version upgrade.
 */
package com.bytedance.news.preload.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TemplateDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, TemplateTableSchema.dbName, null, TemplateTableSchema.dbVersion) {

    companion object {
        @Volatile
        private var instance: TemplateDbHelper? = null

        @JvmStatic
        fun getInstance(context: Context): TemplateDbHelper =
            instance ?: synchronized(this) {
                // Double-checked creation: the context passed on the very first call is the one
                // kept.
                instance ?: TemplateDbHelper(context).also { instance = it }
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(TemplateTableSchema.createTableSql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade drops every stored template row rather than migrating it.
        db.execSQL(TemplateTableSchema.dropTableSql)
        onCreate(db)
    }
}
