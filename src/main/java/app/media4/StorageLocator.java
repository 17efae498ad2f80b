/*
 * Finds storage volumes and the usual media folders on the device. findStorageVolumes reads
 * /proc/mounts and /system/etc/vold.fstab to gather candidate mount points and keeps those
 * confirmed by either source. It drops volumes whose top-level listing matches one already seen
 * and names the rest sdCard, externalSdCard, sdCard_2 and so on; getStorageRoots exposes them.
 * findMediaFolders and getFolderNames index ALL_DIRS by media type. getVolumeUuid keeps a
 * per-volume id in a hidden file, and getAppMediaDir makes sure the app media directory holds a
 * .nomedia marker.
 */
package app.media4;

import android.os.Environment;

import com.altarel.util.IMPUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public final class StorageLocator
{
    private static final String[] DOWNLOAD_DIRS = new String[] { "Download/", "Downloads/" };
    private static final String[] MUSIC_DIRS = new String[] { "Music/", "Sound/", "Sounds/" };
    private static final String[] VIDEO_DIRS = new String[] { "Movies/", "Movie/", "Videos/", "Video/" };
    private static final String[] PICTURE_DIRS = new String[] { "Pictures/", "Picture/", "Graphics/", "Images/" };
    private static final String[] RINGTONE_DIRS = new String[] { "Ringtones/", "Ringtone/", "Music/", "Sound/", "Sounds/" };
    private static final String[] CAMERA_DIRS = new String[] { "DCIM/", "Camera/", "Cameras/" };
    private static final String[] CAMERA_FOLDER_NAMES = new String[] { "Camera", "100MEDIA", "100ANDRO" };
    private static final String[] APP_DIRS = new String[] { "RealTimes Uploads" };

    /**
     * Indexed by mediaType: 0 download, 1 music, 2 video, 3 pictures, 4 ringtones, 5 camera, 6
     * camera folder names, 7 the app upload folder; any other value throws
     * ArrayIndexOutOfBoundsException in findMediaFolders and getFolderNames.
     */
    private static final String[][] ALL_DIRS = new String[][] { DOWNLOAD_DIRS, MUSIC_DIRS, VIDEO_DIRS, PICTURE_DIRS, RINGTONE_DIRS, CAMERA_DIRS, CAMERA_FOLDER_NAMES, APP_DIRS };

    /**
     * Created eagerly and shared; the class has no instance fields, so the shared instance holds
     * no state.
     */
    private static StorageLocator INSTANCE = new StorageLocator();

    public static StorageLocator getInstance()
    {
        return INSTANCE;
    }

    public static File getExternalStorage()
    {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Helper method for getting uuid for given volume. Will create volume id file, if it doesn't exist yet,
     * and read uuid from it if it does exist.
     *
     * @param volume path of the mounted volume
     * @return UUID string
     */
    public String getVolumeUuid(String volume)
    {
        // Try to read the volume id file, and if it is not found (or is empty), create it with new uuid.
        boolean uuidFilePresent = false;
        String uuid = null;

        // The id is kept in a hidden file, .rp_vol_id, at the volume root; writeUTF stores it in
        // the form that readUTF reads back.
        File volIdFile = new File(volume, ".rp_vol_id");
        if (volIdFile.exists())
        {
            DataInputStream inputStream = null;
            try
            {
                inputStream = new DataInputStream(new FileInputStream(volIdFile));
                // Any exception here, including a corrupt file, falls through to generating a new
                // id that replaces the file contents.
                uuid = inputStream.readUTF();
                uuidFilePresent = true;
            }
            catch (Exception eUuidRead)
            {
                // nothing to do here
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception eClose)
                    {

                    }
                }
            }
        }

        if (!uuidFilePresent)
        {
            uuid = UUID.randomUUID().toString();
            DataOutputStream outputStream = null;
            try
            {
                outputStream = new DataOutputStream(new FileOutputStream(volIdFile));
                outputStream.writeUTF(uuid);
            }
            catch (Exception eUuidWrite)
            {
                // An id that could not be written is dropped, so the method returns null instead
                // of an id that would differ on the next call.
                uuid = null;
            }
            finally
            {
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (Exception e)
                    {
                        // nothing to do here
                    }
                }
            }
        }

        // Returned ids carry the prefix uuid_ followed by the 36-character random UUID.
        return (uuid != null) ? "uuid_" + uuid : null;
    }

    public Collection<File> getStorageRoots()
    {
        // The values come from a HashMap, so their order does not follow the sdCard,
        // externalSdCard naming.
        return findStorageVolumes().values();
    }

    public Collection<File> findMediaFolders(File root, int mediaType)
    {
        // mediaType selects a row of ALL_DIRS; see its index list.
        String[] folders = ALL_DIRS[mediaType];
        ArrayList<File> matchList = new ArrayList<File>(8);
        if (root.exists())
        {
            for (String folder : folders)
            {
                File folderFile = new File(root, folder);
                if (folderFile.exists())
                {
                    matchList.add(folderFile);
                    // Only the first existing candidate is returned, so the list holds at most one
                    // File; with both Download/ and Downloads/ present, only Download/ is listed.
                    break;
                }
            }
        }
        return matchList;
    }

    public boolean isNonEmptyDir(File dir)
    {
        boolean imported = true;
        if (dir == null)
            imported = false;
        else if (!dir.exists())
            imported = false;
        else if (!dir.isDirectory())
            imported = false;
        else if (!dir.canRead())
            imported = false;

        try
        {
            // File.list returns null on an I/O error; the resulting NullPointerException is caught
            // and the directory counts as empty.
            if (imported && dir.list().length==0)
                imported = false;
        }
        catch (Exception e)
        {
            imported = false;
        }
        return imported;
    }

    public String[] getFolderNames(int mediaType)
    {
        return ALL_DIRS[mediaType];
    }

    private Map<String, File> findStorageVolumes()
    {
        Map<String, File> volumeNameMap = new HashMap<String, File>(10);

        List<String> fuseVolumePaths = new ArrayList<String>(10);
        List<String> voldVolumePaths = new ArrayList<String>(10);
        List<String> fstabVolumePaths = new ArrayList<String>(10);

        // Seeded into both lists so it passes the fstab filter below; the later adds skip it to
        // avoid duplicates.
        voldVolumePaths.add("/mnt/sdcard");
        fstabVolumePaths.add("/mnt/sdcard");

        // read vold device volume names
        Scanner scanner = null;
        try
        {
            File mounts = new File("/proc/mounts");
            // Without /proc/mounts, only the seeded /mnt/sdcard stays as a vold candidate.
            if (mounts.exists())
            {
                scanner = new Scanner(mounts);
                while (scanner.hasNext())
                {
                    String entry = scanner.nextLine();
                    if (entry.startsWith("/dev/block/vold/"))
                    {
                        // The second space-separated field of a mounts line is the mount point;
                        // for example, "/dev/block/vold/179:1 /storage/sdcard1 vfat ..." yields
                        // /storage/sdcard1.
                        String path = entry.split(" ")[1];
                        if (!path.equals("/mnt/sdcard")) voldVolumePaths.add(path);
                    }
                    else if (entry.startsWith("/dev/fuse"))
                    {
                        // mount points of fuse devices
                        String path = entry.split(" ")[1];
                        if (!path.equals("/mnt/sdcard")) fuseVolumePaths.add(path);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (scanner != null) scanner.close();
        }

        // collect mount points of entries whose source starts with a known vold path
        scanner = null;
        try
        {
            File mounts = new File("/proc/mounts");
            if (mounts.exists())
            {
                scanner = new Scanner(mounts);
                while (scanner.hasNext())
                {
                    String entry = scanner.nextLine();
                    for (String externalResource : voldVolumePaths)
                    {
                        // Any line whose source starts with a vold path adds its mount point; a
                        // line matching several prefixes is added once per match.
                        if (entry.startsWith(externalResource))
                        {
                            String path = entry.split(" ")[1];
                            if (!path.equals("/mnt/sdcard")) fuseVolumePaths.add(path);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (scanner != null) scanner.close();
        }

        if (!fuseVolumePaths.isEmpty())
        {
            // replace vold paths by mount points with the same file name

            for (int i = 0; i < voldVolumePaths.size(); i++)
            {
                // Matching compares PathUtils.getFileName of both paths; when several mount points
                // match, the last one in the list wins.
                String volumeName = PathUtils.getFileName(voldVolumePaths.get(i));
                for (String path : fuseVolumePaths)
                {
                    if (volumeName.equals(PathUtils.getFileName(path)))
                    {
                        voldVolumePaths.set(i, path);
                    }
                }
            }
        }

        // read fstab device volume names
        try
        {

            File fstabFile = new File("/system/etc/vold.fstab");
            if (fstabFile.exists())
            {
                scanner = new Scanner(fstabFile);

                while (scanner.hasNext())
                {
                    String entry = scanner.nextLine();

                    // Blank lines and lines starting with # are skipped.
                    if (entry.length() == 0 || entry.charAt(0) == '#') continue;

                    if (entry.startsWith("dev_mount"))
                    {
                        entry = entry.trim();
                        entry = entry.replaceAll("\t", " ");

                        String[] chunks = new String[3];
                        // Splits off the first three fields; "dev_mount sdcard /mnt/sdcard auto
                        // ..." gives chunks[2] = /mnt/sdcard. With fewer than four fields, indexOf
                        // returns -1, substring throws, and the rest of the fstab is not read.
                        for (int i = 0; i < 3; i++)
                        {
                            int index = entry.indexOf(" ");
                            chunks[i] = entry.substring(0, index);
                            entry = entry.substring(index + 1);
                            entry = entry.trim();
                        }

                        String label = chunks[2];
                        // A label such as /mnt/sdcard:auto keeps only the part before the colon.
                        if (label.contains(":"))
                            label = label.substring(0, label.indexOf(":"));

                        if (!label.equals("/mnt/sdcard")) fstabVolumePaths.add(label);
                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (scanner != null) scanner.close();
        }

        // keep only the vold locations that are also listed in fstab or among the mount points
        for (int i = 0; i < voldVolumePaths.size(); i++)
        {
            String volume = voldVolumePaths.get(i);
            // A vold path survives only if fstab lists it or it was seen as a mount point.
            if (!fstabVolumePaths.contains(volume) &&
                    !fuseVolumePaths.contains(volume))
            {
                voldVolumePaths.remove(i);
                i--;
            }
        }
        fstabVolumePaths.clear();

        // remove duplicate volumes
        List<String> sizeList = new ArrayList<String>(10);
        for (String s : voldVolumePaths)
        {
            File volDir = new File(s);
            if (volDir.exists() && volDir.isDirectory())
            {
                File[] files = volDir.listFiles();
                // The fingerprint joins each top-level entry's name hash and length, so two paths
                // that list the same entries in the same order count as one volume; every
                // unreadable directory yields "[]", so only the first one is kept.
                String volInfoHash = "[";
                if (files != null)
                {
                    for (File f : files)
                    {
                        volInfoHash += f.getName().hashCode() + ":" + f.length() + ", ";
                    }
                }
                volInfoHash += "]";

                if (!sizeList.contains(volInfoHash))
                {
                    // Names follow the number already stored: first sdCard, second externalSdCard,
                    // third sdCard_2, fourth sdCard_3.
                    String name = "sdCard_" + volumeNameMap.size();
                    if (volumeNameMap.size() == 0) name = "sdCard";
                    else if (volumeNameMap.size() == 1) name = "externalSdCard";

                    sizeList.add(volInfoHash);
                    volumeNameMap.put(name, volDir);
                }
            }
        }

        voldVolumePaths.clear();

        return volumeNameMap;
    }

    public File getAppMediaDir()
    {
        // A missing .nomedia file is created and then passed to IMPUtil.scanMediaFile; an
        // IOException is only printed, and the directory is returned anyway.
        File nomedia = AppConfigHolder.getAppConfig().getMediaDir(true);
        File nomediaFile = new File(nomedia, ".nomedia");
        if (!nomediaFile.exists())
        {
            try
            {
                nomediaFile.createNewFile();
                IMPUtil.scanMediaFile(nomediaFile);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return nomedia;
    }
}
