/*
 * Reads the string value of one AWS Secrets Manager secret. It builds a client for the given
 * region on each call and closes it after the read.
 */
package welnevan.config.secret;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;

public final class AwsSecretsManagerUtil
{
    public static String loadSecretsFromAws(String region, String secretName)
    {
        // Create a Secrets Manager client
        SecretsManagerClient secretsClient = SecretsManagerClient.builder()
                .region(Region.of(region)).build();

        // The client is closed only after the value has been read.
        String secrets = getValue(secretsClient, secretName);

        secretsClient.close();
        return secrets;
    }

    // Returns the value of a secret
    private static String getValue(SecretsManagerClient secretsClient, String secretName)
    {
        GetSecretValueRequest valueRequest = GetSecretValueRequest.builder()
                .secretId(secretName)
                .build();

        GetSecretValueResponse valueResponse = secretsClient.getSecretValue(valueRequest);

        // A null response returns null instead of throwing.
        if (valueResponse == null)
        {
            return null;
        }

        // In the AWS SDK, secretString is null for a secret stored as binary, so the caller can
        // receive null.
        return valueResponse.secretString();
    }
}
