package com.melvito.android.data

import java.io.IOException

/** A typed transport failure that keeps machine and human messages separate. */
class ApiException(val code: String, message: String, val status: Int) : IOException(message)
