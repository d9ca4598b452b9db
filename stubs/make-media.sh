#!/bin/sh
# Makes the media the device stand-in (stubs/server/.../DeviceServer.java) serves, from ffmpeg's
# lavfi test sources; nothing binary is committed. Usage: sh stubs/make-media.sh <out dir>
#   video.h264  H.264 Annex-B elementary stream, 320x240, 10 fps, 10 s, baseline, a key frame each second
#   audio.pcm   raw PCM s16le 8 kHz mono, 10 s sine (the stand-in encodes it to Speex with SpeexCodec)
#   audio.aac   AAC ADTS 8 kHz stereo, 10 s sine (playback audio)
#   alarm.mp4   a 4 s MP4 (H.264 + AAC), the alarm video served by down-alarmvideo
# Each file is made only when it is missing, so running it again does nothing.
set -e
OUT=${1:-target/media}
mkdir -p "$OUT"
FF="ffmpeg -hide_banner -loglevel error -nostdin -y"

if [ ! -s "$OUT/video.h264" ]; then
	$FF -f lavfi -i testsrc=size=320x240:rate=10 -t 10 -pix_fmt yuv420p -c:v libx264 \
		-profile:v baseline -bf 0 -g 10 -keyint_min 10 -sc_threshold 0 \
		-f h264 "$OUT/video.h264.tmp"
	mv "$OUT/video.h264.tmp" "$OUT/video.h264"
fi
if [ ! -s "$OUT/audio.pcm" ]; then
	$FF -f lavfi -i sine=frequency=440:sample_rate=8000 -t 10 -ac 1 -f s16le -acodec pcm_s16le "$OUT/audio.pcm.tmp"
	mv "$OUT/audio.pcm.tmp" "$OUT/audio.pcm"
fi
if [ ! -s "$OUT/audio.aac" ]; then
	$FF -f lavfi -i sine=frequency=440:sample_rate=8000 -t 10 -ac 2 -c:a aac -b:a 32k -f adts "$OUT/audio.aac.tmp"
	mv "$OUT/audio.aac.tmp" "$OUT/audio.aac"
fi
if [ ! -s "$OUT/alarm.mp4" ]; then
	$FF -f lavfi -i testsrc=size=320x240:rate=10 -f lavfi -i sine=frequency=880:sample_rate=8000 -t 4 \
		-pix_fmt yuv420p -c:v libx264 -profile:v baseline -g 10 -c:a aac -b:a 32k -movflags +faststart \
		-f mp4 "$OUT/alarm.mp4.tmp"
	mv "$OUT/alarm.mp4.tmp" "$OUT/alarm.mp4"
fi
