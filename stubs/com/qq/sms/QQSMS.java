// Stand-in for an SMS SDK class that the game names only as a field's type.
package com.qq.sms;

public class QQSMS
{
}
