// Stand-in for the host platform's file service factory: a run's attachment server keeps nothing, so delete does nothing.
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return path -> {
        };
    }
}
