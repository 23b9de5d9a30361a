/*
 * Builds and caches the AWS clients used for uploads: a Cognito caching credentials provider, an
 * S3 client that signs with it, and a TransferUtility built on that client. Each is created on the
 * first call that needs it and kept in a static field, so later calls return the same object and
 * their Context argument is not used again. getTransferUtility calls getS3Client, which calls
 * getCredentialsProvider, so the first request for any of them also creates the ones beneath it.
 * The Cognito and S3 endpoints can both be redirected through system properties.
 */
package com.app.comroads.comroads.utils;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.s3.AmazonS3Client;

public final class AwsClients {

    private static CognitoCachingCredentialsProvider credentialsProvider;

    private static AmazonS3Client s3Client;
    private static TransferUtility transferUtility;

    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        // The provider keeps the Cognito identity and temporary credentials it obtains through the
        // identity client below and reuses them across calls.
        if (credentialsProvider == null) {
            // Initialize the Amazon Cognito credentials provider
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    null, // Account ID
                    "us-west-2:00000000-0000-0000-0000-000000000000", // Identity pool ID
                    null, null, createIdentityClient(), null // Region: the identity client's
            );
        }
        return credentialsProvider;
    }

    /**
     * The Cognito identity client of the pool's region; its endpoint is the setting
     * app.cognito.url, defaulting to the region's own.
     */
    private static AmazonCognitoIdentityClient createIdentityClient() {
        // Anonymous credentials leave requests from this client unsigned.
        AmazonCognitoIdentityClient client = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        client.setRegion(Region.getRegion(Regions.fromName("us-west-2")));
        client.setEndpoint(System.getProperty("app.cognito.url", "https://cognito-identity.us-west-2.amazonaws.com"));
        return client;
    }

    private static ClientConfiguration createClientConfiguration() {
        // Connect and socket timeouts are both 5000 ms, so a stalled connection fails after five
        // seconds.
        return new ClientConfiguration()
                .withConnectionTimeout(5000)
                .withRetryPolicy(createRetryPolicy())
                .withMaxErrorRetry(3)
                .withProxyPort(0)
                .withSocketTimeout(5000);
    }

    private static RetryPolicy createRetryPolicy() {
        // getRetryDelay supplies the wait between attempts; the final true makes the client
        // configuration's max error retry of 3 the limit instead of the 0 given here.
        return new RetryPolicy(
                RetryPolicy.RetryCondition.NO_RETRY_CONDITION,
                AwsClients::getRetryDelay,
                0,
                true
        );
    }

    /**
     * A fixed 5000 ms wait, whatever the request, the error or the attempt number.
     */
    private static long getRetryDelay(AmazonWebServiceRequest amazonWebServiceRequest,
                                     AmazonClientException exception, int i) {
        return 5000;
    }

    public static AmazonS3Client getS3Client(Context context) {
        // Uses the shared credentials provider plus the timeout and retry settings from
        // createClientConfiguration.
        if (s3Client == null) {
            // Create an S3 client
            s3Client = new AmazonS3Client(getCredentialsProvider(context), createClientConfiguration());

            // Set the region of your S3 bucket
            s3Client.setRegion(Region.getRegion(Regions.fromName("us-west-2")));

            // The bucket's endpoint is the setting app.s3.url; when it is set (a loopback
            // stand-in), buckets are addressed path-style.
            String endpoint = System.getProperty("app.s3.url");
            if (endpoint != null) {
                s3Client.setEndpoint(endpoint);
                // Path-style access puts the bucket name in the URL path instead of in the host
                // name.
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
        }

        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            // The application context is kept so the cached TransferUtility does not hold on to an
            // activity.
            context = context.getApplicationContext();

            Intent transferServiceIntent = new Intent(context, TransferService.class);
            // TransferService is started before the utility is built, and only on this first call.
            context.startService(transferServiceIntent);

            transferUtility = TransferUtility.builder()
                    .transferUtilityOptions(createTransferOptions())
                    .s3Client(getS3Client(context))
                    .context(context)
                    .build();
        }
        return transferUtility;
    }

    private static TransferUtilityOptions createTransferOptions() {
        TransferUtilityOptions transferUtilityOptions = new TransferUtilityOptions();
        // Allows up to 3 transfers to run at the same time.
        transferUtilityOptions.setTransferThreadPoolSize(3);
        return transferUtilityOptions;
    }
}
