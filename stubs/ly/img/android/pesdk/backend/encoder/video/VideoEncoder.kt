// Stands in for the IMG.LY SDK's VideoEncoder (ly.img.android.pesdk.backend.encoder.video), which is not served: what
// writes one track into a MuxerWrapper (the muxer starts once each encoder has added its track).
package ly.img.android.pesdk.backend.encoder.video

interface VideoEncoder
