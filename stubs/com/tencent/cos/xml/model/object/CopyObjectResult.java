// Stand-in for Tencent COS XML SDK CopyObjectResult: the CopyObjectResult XML the store answered.
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlResult;

public class CopyObjectResult extends CosXmlResult {
    public String copyObject;

    @Override
    public String printResult() {
        return super.printResult() + "\n" + copyObject;
    }
}
