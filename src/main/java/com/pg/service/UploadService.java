package com.pg.service;

import com.parablu.pcbd.domain.Cloud;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Restores held files and checks the folders of the cloud drive, which is the folder odbPath.
 */
public class UploadService {

  private final String odbPath;

  private final int odbFolderFileLimit;

  public UploadService(String odbPath, int odbFolderFileLimit) {
    this.odbPath = odbPath;
    this.odbFolderFileLimit = odbFolderFileLimit;
  }

  /** Moves the user's first held file, by name, back to the user's folder; true when one moved. */
  public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud) {
    File hold = UtilService.holdFolder(userName, cloud);
    File[] files = hold.listFiles();
    if (files == null || files.length == 0) {
      return false;
    }
    Arrays.sort(files);
    UtilService.restore(files[0], userName, cloud);
    hold.delete();
    return true;
  }

  /** Appends "folder : count" for each folder of the cloud's drive over the file limit. */
  public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder sb) {
    for (File folder : FileUtils.listFilesAndDirs(new File(odbPath + cloud.getCloudName()),
        FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
      int count = folder.listFiles(File::isFile).length;
      if (count > odbFolderFileLimit) {
        sb.append(folder.getPath()).append(" : ").append(count).append("\n");
      }
    }
    return sb;
  }
}
