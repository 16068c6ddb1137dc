import com.qq.sms.QQSMS;

public final class SmsSender
{
    public static final String SMS_TAG = "_SMS_";
    public static int sendCounter = 0;
    static QQSMS smsClient = null;
    static int sendState = 0;
    public static String lastMessage = "";
    public static int lastError = 0;

    // Sends `message` as a text SMS to `to`; returns false if sending failed.
    public static boolean sendSms(String message,String to){
        com.a.a.g.c connection=null;
        // The recipient is prefixed with the sms scheme to form the address.
        String toAddress="sms://"+to;
        try
        {
            connection=(com.a.a.g.c)com.a.a.b.c.M(toAddress);
            com.a.a.g.f textMessage=(com.a.a.g.f)connection.R("text");
            textMessage.S(message);
            connection.a(textMessage);
            // Reaching this line means every call above returned without throwing.
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // The connection is closed on both success and failure, and an error while closing is
            // ignored.
            if(connection!=null)
            {
                try
                {
                    connection.close();
                }
                catch(Exception e) {}
            }
        }
    }
}
