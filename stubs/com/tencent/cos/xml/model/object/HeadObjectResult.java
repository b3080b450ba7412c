// Stand-in for Tencent COS XML SDK HeadObjectResult.
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlResult;

public class HeadObjectResult extends CosXmlResult {
}
