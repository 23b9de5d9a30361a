package com.app.comroads.comroads.utils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

/**
 * JUST AUDIO AND VIDEO TRACKS can be concatenated. This code won't work to combine files with other
 * metadata tracks (such as subtitle or geo-coordinate tracks, etc)
 *
 * <p>This class allows for the concatenation of two MP4 files. THIS CODE RELIES ENTIRELY ON
 * mp4parser!!!
 */
public final class Mp4Concatenator {

  public static void concatenate(String baseFile, String fileToAppend, String outputFileName)
      throws IOException {

    File file = new File(outputFileName);
    if (!file.exists()) {
      file.createNewFile();
    }

    Movie[] inMovies = new Movie[]{
        MovieCreator.build(baseFile),
        MovieCreator.build(fileToAppend)
    };

    List<Track> videoTracks = new LinkedList<Track>();
    List<Track> audioTracks = new LinkedList<Track>();

    for (Movie m : inMovies) {
      for (Track t : m.getTracks()) {
        // "soun" and "vide" are the MP4 handler types for audio and video. Tracks of any other
        // type are dropped.
        if (t.getHandler().equals("soun")) {
          timber.log.Timber.d("audio concatenation: add audio track: %s", t.toString());
          audioTracks.add(t);
        }
        if (t.getHandler().equals("vide")) {
          videoTracks.add(t);
        }
      }
    }
    Movie result = new Movie();

    if (audioTracks.size() > 0) {
      // Every audio track of both files, base file first, is appended into one track. If only one
      // file has audio, the output audio comes from that file alone.
      result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
    }
    if (videoTracks.size() > 0) {
      result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
    }

    Container out = new DefaultMp4Builder().build(result);
    FileOutputStream fos = new FileOutputStream(file);
    FileChannel channel = fos.getChannel();
    try {
      out.writeContainer(channel);
    } finally {
      channel.close();
      fos.close();
    }
  }
}
