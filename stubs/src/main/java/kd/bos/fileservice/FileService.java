// Stand-in for the host platform's file service (the attachment server).
package kd.bos.fileservice;

public interface FileService {
    void delete(String path);
}
