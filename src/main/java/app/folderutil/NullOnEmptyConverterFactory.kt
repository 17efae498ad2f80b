/*
 * Retrofit converter factory that yields null for a body whose declared length is 0 and otherwise
 * hands the body to the next converter after itself.
 */
package app.folderutil

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class NullOnEmptyConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, Any>? {

        val delegate = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
        return Converter<ResponseBody, Any> { body -> convertNullIfEmpty(delegate, body) }
    }

    private fun convertNullIfEmpty(delegate: Converter<ResponseBody, Any>,
                                   body: ResponseBody): Any? {
        // An unknown length of -1 still goes to the delegate, even if the body turns out to be
        // empty.
        return if (body.contentLength() == 0L) null else delegate.convert(body)
    }

    companion object {

        fun create(): NullOnEmptyConverterFactory {
            return NullOnEmptyConverterFactory()
        }
    }
}
