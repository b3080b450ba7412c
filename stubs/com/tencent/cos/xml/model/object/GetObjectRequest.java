// Stand-in for Tencent COS XML SDK GetObjectRequest: download a key into savePath/saveFileName.
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

import java.io.File;

public class GetObjectRequest extends CosXmlRequest {
    private final String savePath;
    private final String saveFileName;

    public GetObjectRequest(String bucket, String cosPath, String savePath, String saveFileName) {
        super(bucket, cosPath);
        this.savePath = savePath;
        this.saveFileName = saveFileName;
    }

    public String getSavePath() {
        return savePath;
    }

    /** The file the object is written to. */
    public String getDownloadPath() {
        String name = saveFileName;
        if (name == null) {
            int pos = cosPath.lastIndexOf('/');
            name = pos >= 0 ? cosPath.substring(pos + 1) : cosPath;
        }
        return savePath == null ? name : savePath + File.separator + name;
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
