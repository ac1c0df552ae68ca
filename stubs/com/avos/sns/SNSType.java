// Plain stand-in for the LeanCloud SNS SDK SNSType (platform names only).
package com.avos.sns;

public enum SNSType {
    AVOSCloudSNS
}
