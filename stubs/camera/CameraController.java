// Stand-in for the camera recorder library (CameraRecorder-android, not on Maven Central): records
// the frames of the camera the host gives (setCamera) into the MP4 file named by startRecording,
// as Motion-JPEG video (10 frames a second, no sound: the host gives no microphone here).
package camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CameraController {
    /** The device's camera: one picture now, from the lens asked for (null: none yet). */
    public interface Camera {
        Bitmap frame(CameraFacing facing);
    }

    private static final long FRAME_MS = 100;
    private static Camera camera;

    private final CameraFacing facing;
    private final int width;
    private final int height;
    private final boolean mirror;
    private final boolean flip;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private String path;
    private long start;
    private float scale = 1f;

    private final Runnable grab = new Runnable() {
        @Override
        public void run() {
            Bitmap picture = camera != null ? camera.frame(facing) : null;
            if (picture != null) {
                // Frames stay in memory as JPEGs until stopRecording writes the whole file. The
                // library encodes and muxes while recording, so here memory grows with the length
                // of the recording.
                frames.add(jpeg(picture));
                times.add(SystemClock.uptimeMillis() - start);
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };

    CameraController(CameraFacing facing, int width, int height, boolean mirror, boolean flip) {
        this.facing = facing;
        this.width = width;
        this.height = height;
        this.mirror = mirror;
        this.flip = flip;
    }

    /** Set by the host: the camera the recorder takes its frames from. */
    public static void setCamera(Camera hostCamera) {
        camera = hostCamera;
    }

    public void startRecording(String filePath) {
        stopRecording();
        path = filePath;
        frames.clear();
        times.clear();
        start = SystemClock.uptimeMillis();
        handler.post(grab);
    }

    /** Ends the recording and writes the file (nothing when the camera gave no frame). */
    public void stopRecording() {
        handler.removeCallbacks(grab);
        if (path == null) {
            return;
        }
        long duration = Math.max(SystemClock.uptimeMillis() - start, FRAME_MS);
        String target = path;
        path = null;
        if (frames.isEmpty()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(mp4(duration));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * In this stub this only ends the recording, since the controller holds no camera or renderer
     * of its own to free.
     */
    public void release() {
        stopRecording();
    }

    /** Zoom of the preview (pinch); the recording keeps the whole picture. */
    public void setScale(float scale) {
        // Nothing reads the stored scale, so unlike the library, this stub zooms nothing.
        this.scale = scale;
    }

    private byte[] jpeg(Bitmap picture) {
        Matrix matrix = new Matrix();
        matrix.postScale((mirror ? -1f : 1f) * width / picture.getWidth(), (flip ? -1f : 1f) * height / picture.getHeight());
        Bitmap frame = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    /** ISO base media file (ftyp, mdat, moov) with one 'jpeg' video track, time scale 1 ms. */
    private byte[] mp4(long duration) throws IOException {
        int n = frames.size();
        Box ftyp = new Box("ftyp").str("isom").u32(512).str("isom").str("iso2").str("mp41");
        Box mdat = new Box("mdat");
        for (byte[] frame : frames) {
            mdat.bytes(frame);
        }
        Box stts = new Box("stts").u32(0).u32(n);
        Box stsz = new Box("stsz").u32(0).u32(0).u32(n);
        for (int i = 0; i < n; i++) {
            long end = i + 1 < n ? times.get(i + 1) : duration;
            stts.u32(1).u32((int) Math.max(end - times.get(i), 1));
            stsz.u32(frames.get(i).length);
        }
        Box jpeg = new Box("jpeg").u32(0).u16(0).u16(1).u32(0).u32(0).u32(0).u32(0)
                .u16(width).u16(height).u32(0x00480000).u32(0x00480000).u32(0).u16(1)
                .bytes(new byte[32]).u16(0x18).u16(0xFFFF);
        Box stbl = new Box("stbl")
                .box(new Box("stsd").u32(0).u32(1).box(jpeg))
                .box(stts)
                .box(new Box("stsc").u32(0).u32(1).u32(1).u32(n).u32(1))
                .box(stsz)
                .box(new Box("stco").u32(0).u32(1).u32(ftyp.size() + 8));
        Box minf = new Box("minf")
                .box(new Box("vmhd").u32(1).u16(0).u16(0).u16(0).u16(0))
                .box(new Box("dinf").box(new Box("dref").u32(0).u32(1).box(new Box("url ").u32(1))))
                .box(stbl);
        Box mdia = new Box("mdia")
                .box(new Box("mdhd").u32(0).u32(0).u32(0).u32(1000).u32((int) duration).u16(0x55C4).u16(0))
                .box(new Box("hdlr").u32(0).u32(0).str("vide").u32(0).u32(0).u32(0).bytes("VideoHandler\0".getBytes(StandardCharsets.US_ASCII)))
                .box(minf);
        Box tkhd = new Box("tkhd").u32(3).u32(0).u32(0).u32(1).u32(0).u32((int) duration).u32(0).u32(0)
                .u16(0).u16(0).u16(0).u16(0).matrix().u32(width << 16).u32(height << 16);
        Box mvhd = new Box("mvhd").u32(0).u32(0).u32(0).u32(1000).u32((int) duration).u32(0x00010000).u16(0x0100)
                .u16(0).u32(0).u32(0).matrix().u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(2);
        Box moov = new Box("moov").box(mvhd).box(new Box("trak").box(tkhd).box(mdia));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ftyp.toBytes());
        file.write(mdat.toBytes());
        file.write(moov.toBytes());
        return file.toByteArray();
    }

    /** One box: 32-bit size, 4-letter type, content. */
    private static final class Box {
        private final String type;
        private final ByteArrayOutputStream content = new ByteArrayOutputStream();

        Box(String type) {
            this.type = type;
        }

        Box u32(int v) {
            content.write(v >>> 24);
            content.write(v >>> 16);
            content.write(v >>> 8);
            content.write(v);
            return this;
        }

        Box u16(int v) {
            content.write(v >>> 8);
            content.write(v);
            return this;
        }

        Box str(String fourCc) {
            return bytes(fourCc.getBytes(StandardCharsets.US_ASCII));
        }

        Box bytes(byte[] b) {
            content.write(b, 0, b.length);
            return this;
        }

        Box box(Box child) {
            return bytes(child.toBytes());
        }

        /** Unity transformation matrix. */
        Box matrix() {
            return u32(0x00010000).u32(0).u32(0).u32(0).u32(0x00010000).u32(0).u32(0).u32(0).u32(0x40000000);
        }

        int size() {
            return 8 + content.size();
        }

        byte[] toBytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int size = size();
            out.write(size >>> 24);
            out.write(size >>> 16);
            out.write(size >>> 8);
            out.write(size);
            out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
            byte[] body = content.toByteArray();
            out.write(body, 0, body.length);
            return out.toByteArray();
        }
    }
}
