package com.solrinor.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solrinor.camera.control.ITHKStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * ToneSender
 * <p>
 * Converts the characters of a string into AudioTrack samples.
 * Encodes each character as two tones, one per nibble. Plays a lead
 * tone at the beginning and a trail tone at the end, as well as a CRC
 * byte and a separator tone between two equal tones
 */

public class ToneSender extends Thread {

    private String text;
    private List<Short> samples = new ArrayList<Short>();
    private Handler handler;
    private AudioTrack audioTrack;


    public ToneSender(String inputText, Handler handler) {
        text = inputText;
        this.handler = handler;
        this.setPriority(Thread.MAX_PRIORITY);
    }

    int lastFreq = -1;

    /**
     * Sends the low nibble first, then the high nibble; bits above the low byte are dropped, so
     * only 8-bit characters round-trip.
     */
    private void playByte(AudioTrack trackplayer, char cInput) {
        short play1Byte = (short) (cInput & 0x0F);
        short play2Byte = (short) (cInput & 0xF0);

        play2Byte = (short) (play2Byte >> 4);


        for (int j = 0; j < 2; ++j) {
            int mGenRate = 0;

            if (j == 0) {
                mGenRate = ToneMap
                        .frequencyForNibble(play1Byte);

            } else if (j == 1) {
                mGenRate = ToneMap
                        .frequencyForNibble(play2Byte);
            }


            // Two equal tones in a row would merge into one long tone, so a separator tone is
            // inserted to keep them countable; lastFreq persists across characters and the CRC
            // byte.
            if (lastFreq == mGenRate) {
                //如果要写的声码和原来一样的时候，分隔下。
                generateTone(AudioConstants.separatorTone);
            }
            generateTone(mGenRate);
            lastFreq = mGenRate;

        }
    }

    private void generateTone(int freqPlay) {
        int mGenRate = freqPlay; //Frequency of tone to be generated.
        int mDuration = 100; //in ms
        int mSampleRate = AudioConstants.sampleRate;//Sample rate of tone to be generated.
        int mBits = AudioConstants.maxAmplitude; //Peak amplitude of the 16 bit samples

        double d = 0;
        int n = mBits;
        int i;
        short tmep;
        double per;
        int totalCount;
        // Each tone is 100 ms, so 100 * 22050 / 1000 = 2205 samples per tone.
        totalCount = mDuration * mSampleRate / 1000;

        // Phase step in radians per sample; for 3000 Hz it is 3000 / 22050 * 2π ≈ 0.855.
        per = (double) mGenRate / (double) mSampleRate * 2.0 * Math.PI;

        for (i = 0; i < totalCount; i++) {

            // Phase restarts at zero for every tone, so each tone begins at a zero crossing and
            // the peak stays within the 16-bit range.
            tmep = (short) (Math.sin(d) * n);
            d += per;

            //记录数字
            samples.add(tmep);
        }
    }

    @Override
    public void run() {
        int bufsize = AudioTrack.getMinBufferSize(AudioConstants.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        short[] mydata;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                AudioConstants.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufsize,
                AudioTrack.MODE_STREAM);
        audioTrack.play();
        //play an audible lead tone
        generateTone(AudioConstants.leadTone);
        generateTone(AudioConstants.leadTone);

        //play text buffer
        for (int nVal = 0; nVal < text.length(); nVal++) {
            char cItem = text.charAt(nVal);
            playByte(audioTrack, cItem);
        }

        //play CRC
        char crcVal = computeCrc(text);
        playByte(audioTrack, crcVal);
        Log.w("OutAudio", String.format("play crc = %d", (byte) crcVal));

        //play an audible trail tone
        generateTone(AudioConstants.trailTone);
        generateTone(AudioConstants.trailTone);

        mydata = new short[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            mydata[i] = samples.get(i);
        }

        //report the playback length in ms to the handler
        Log.e("OutAudio", "myList size==" + samples.size());
        Message msg1 = handler.obtainMessage();
        // Reports playback length in ms, e.g. 22050 samples gives 1000.
        msg1.arg1 = samples.size() * 1000 / AudioConstants.sampleRate;
        msg1.what = ITHKStatus.ITK_PLAYVOICE_PROGRESS;
        handler.sendMessage(msg1);


        try {
            // All samples are written in one blocking call in stream mode, so this returns only
            // once nearly all audio is queued.
            audioTrack.write(mydata, 0, mydata.length);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Gives the queued tail time to play before the track is released.
            Thread.sleep(1000); // One second of wait before release
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.release();

    }

    /**
     * Synchronized and null-checked so a second call after release returns at once.
     */
    public synchronized void release() {

        if (audioTrack == null) {
            return;
        }
        audioTrack.flush();
        try {
            sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;


    }

    /**
     * Only the low byte of each char and the low byte of the CRC32 are used, so the checksum is
     * sent as one 8-bit value.
     */
    private char computeCrc(String strInput) {
        CRC32 crc32 = new CRC32();
        byte[] data = new byte[strInput.length()];
        byte byRet;

        for (int i = 0; i < data.length; ++i) {
            char cItem = strInput.charAt(i);
            data[i] = (byte) (cItem);
        }

        crc32.update(data);
        byRet = (byte) (crc32.getValue() & 0xFF);
        Log.w("Decode Audio", String.format("input = %s crc = %d", strInput, byRet));

        return (char) byRet;
    }
}
