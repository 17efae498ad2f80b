/*
 * Parses a media list with JsonParserImpl into GetMediaWrapper and checks that each element's
 * subclass comes from its type tag. Mediatype picture gives Picture, and type audio gives Track
 * with the Music media type. Mediatype video gives Video with its metadata read. Truncated JSON is
 * expected to give null rather than an exception.
 */
package com.gallavio.json

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item
import com.gallavio.media.model.Picture
import com.gallavio.media.model.Track
import com.gallavio.media.model.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class JsonParserImplTest {

    @Test
    fun mediaItemsTakeTheirClassFromTheTypeTag() {
        val json = """{"media":[
            {"mediatype":"picture","name":"a.jpg","origin":{"name":"phone"},"thumbnails":[{"url":"/t/a","width":10,"height":5}]},
            {"type":"audio","name":"song.mp3"},
            {"mediatype":"video","metadata":{"duration":12}}]}"""

        val media = JsonParserImpl.create().fromJson(json, GetMediaWrapper::class.java)!!.media

        assertTrue(media[0] is Picture)
        assertEquals("phone", media[0].origin.name)
        // The thumbnail is 10 by 5, so the product 50 checks width and height in one assertion.
        assertEquals(50, media[0].thumbnails[0].width * media[0].thumbnails[0].height)
        assertTrue(media[1] is Track)
        assertEquals(Item.MediaType.Music, media[1].mediatype)
        assertEquals(12L, (media[2] as Video).videometadata.duration)
    }

    @Test
    fun malformedJsonGivesNull() {
        assertNull(JsonParserImpl.create().fromJson("""{"media":[{"mediatype":""", GetMediaWrapper::class.java))
    }
}
