package com.telvara.neutrino.server.components.ec2;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.Address;
import com.amazonaws.services.ec2.model.AllocateAddressResult;
import com.amazonaws.services.ec2.model.AssociateAddressRequest;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeAddressesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For creating, updating, and querying for EC2 instances.
 *
 * Define an instance of this class for each EC2 instance type (e.g., NGINX server, Tomcat server, data instance, etc.) that the app needs to create
 * or access up at AWS.
 *
 * This requires the AWS credentials that apply to the AWS infrastructure where the instance is being created/accessed.
 */

public class EC2Instance {

    /**
     * Construct up shop without yet providing an instance ID (call run() later to provide the ID).
     * @param inAccessKey
     * @param inSecretKey
     */
    public EC2Instance( String inAccessKey, String inSecretKey ) {
        // With no ID, publish() and terminate() throw until run() has set one.
        this( inAccessKey, inSecretKey, null );
    }

    /**
     * Construct up shop providing it the EC2 instance ID for it to work on.
     * @param inAccessKey
     * @param inSecretKey
     * @param inInstanceID
     */
    public EC2Instance( String inAccessKey, String inSecretKey, String inInstanceID ) {
        BasicAWSCredentials     credentials = new BasicAWSCredentials(inAccessKey, inSecretKey);

        client = new AmazonEC2Client( credentials );

        // the system property neutrino.ec2.endpoint points the client at another EC2 server (e.g. the stand-in in stubs/ec2)
        String      endpoint = System.getProperty( "neutrino.ec2.endpoint" );

        // Without the property, the client keeps its default endpoint.
        if ( endpoint != null ) {
            client.setEndpoint( endpoint );
        }
        instanceID = inInstanceID;
    }

    /**
     * Get information about each of the provided EC2 instances (identified by inInstanceIDs parameter).
     * @param inInstanceIDs - list of EC2 instance IDs (e.g., from getInstanceID() calls)
     * @return - List of Maps containing the returned info about the instances identified by inInstanceIDs.
     *  Each Map looks like: {"public_ip": "", "instance_id":"", "name":"", "image_id":"", "state": ""}  // running, shutting down, terminated, etc.
     * @throws Exception
     */
    public List<Map<String, Object>>   getInstanceInfo( List<String> inInstanceIDs ) throws Exception {

        DescribeInstancesRequest    request = new DescribeInstancesRequest();

        request.setInstanceIds( inInstanceIDs );

System.err.println( "EC2Instance.getInstanceInfo() on " + inInstanceIDs.size() + " instances" );

        DescribeInstancesResult result = client.describeInstances( request );
        List<Map<String, Object>>           infos = new ArrayList<Map<String, Object>>();

System.err.println( "describeInstances() returns " + result.getReservations().size() + " reservations");

        // Instances come back grouped by reservation. The loops flatten them into one list in the
        // order returned, not the order of inInstanceIDs.
        for ( Reservation reservation : result.getReservations() ) {

System.err.println( "reservation has " + reservation.getInstances().size() + " instances" );

            for ( Instance instance : reservation.getInstances() ) {

                Map<String, Object>    resultMap = new HashMap<String, Object>();

                copyInstanceToMap( instance, resultMap );
                infos.add( resultMap );
            }
        }

System.err.println( "EC2Instance.getInstanceInfo() returning " + infos.size() + " info records");

        return infos;
    }

    public Map<String, Object>   getInstanceInfo() throws Exception {

        // get info on the instance represented by this EC2Instance object

        List<String>                    instanceIDs = new ArrayList<String>();

        instanceIDs.add( instanceID );

        DescribeInstancesRequest    request = new DescribeInstancesRequest();

        request.setInstanceIds( instanceIDs );

        DescribeInstancesResult result = client.describeInstances( request );
        Map<String, Object>    resultMap = null;

        // each reservation's first instance replaces the previous one
        for ( Reservation reservation : result.getReservations() ) {

            for ( Instance instance : reservation.getInstances() ) {

                resultMap = new HashMap<String, Object>();

                copyInstanceToMap( instance, resultMap );

                break;
            }
        }

        // Null when the response describes no instance.
        return resultMap;
    }

    /**
     * Publish this instance at a free public static IP address, allocating a new one if none is free.
     * @return - the public IP the instance was published at
     * @throws Exception
     */
    public String    publish() throws Exception {

        // This check comes before getFreePublicIP, so no address is picked or allocated for an
        // object without an instance.
        if ( instanceID == null || instanceID.length() == 0 ) {
            throw new Exception( "publish() called without instance ID" );
        }

        String      publicIP = getFreePublicIP();

        return publish( publicIP );
    }

    /**
     * Publishes this instance at the given public (static or elastic) IP address and returns same.
     * @param inPublicIP - the public IP address to associate with this instance
     * @return - the given inPublicIP for convenience.
     * @throws Exception
     */
    public String  publish( String inPublicIP ) throws Exception {

        if ( instanceID == null || instanceID.length() == 0 ) {
            throw new Exception( "publish() called without instance ID" );
        }

        AssociateAddressRequest     associateRequest = new AssociateAddressRequest( instanceID, inPublicIP );

        client.associateAddress( associateRequest );

        return inPublicIP;
    }

    /**
     * Start a new AMI instance defined by the parameters to the call. The ID of the new instance
     * is returned in the result and will be available via getInstanceID() calls.
     * @param inImageID - e.g., "ami-27dc801b",
     * @param inInstanceType - e.g., "t1.micro", or defaults to t1.micro if null
     * @param inInstanceName - if not empty, the instance is tagged with this name
     * @param inKeyName - the keyfile to use on the new server to allow SSH access (i.e., do you have this key locally and can use it to SSH to the image).  e.g., "neutrinonginx-create-osx-key"
     * @param inSecurityGroupName - e.g., security group allowing HTTP access "neutrinonginx-create-osx-create-group"
     * @return - the instance ID of the new created instance
     */
    public String   run( String inImageID, String inInstanceType, String inInstanceName, String inKeyName, String inSecurityGroupName ) {

        if ( inInstanceType == null || inInstanceType.length() == 0 ) {
            inInstanceType = "t1.micro";
        }

        // run up a new AWS image instance

        int                         minCount = 1;
        int                         maxCount = 1;
        RunInstancesRequest         request = new RunInstancesRequest( inImageID, minCount, maxCount );
        RunInstancesResult          result = null;

        request.setKeyName( inKeyName );
        request.setInstanceType( inInstanceType );

        List<String>                sgs = new ArrayList<String>();

        sgs.add( inSecurityGroupName );

        request.setSecurityGroups( sgs );

        result = client.runInstances( request );

        Reservation     reservation = result.getReservation();
        List<Instance>  instances = reservation.getInstances();

        for ( Instance instance : instances ) {

            // instanceID is set before tagging, so it stays set even if createTags then throws.
            instanceID = instance.getInstanceId();

            // name the instance
            if ( inInstanceName != null && inInstanceName.length() > 0 ) {
                List<String>        resources = new ArrayList<String>();
                resources.add(instance.getInstanceId());

                List<Tag>           tags = new ArrayList<Tag>();
                Tag                 tag = new Tag();

                tag.setKey("Name");
                tag.setValue(inInstanceName);
                tags.add(tag);

                CreateTagsRequest   createTagsRequest = new CreateTagsRequest(resources, tags);
                client.createTags(createTagsRequest);
            }
        }

        return instanceID;
    }

    /**
     * instanceID is kept after termination, so getInstanceID() still returns it.
     */
    public void   terminate() throws Exception {

        // terminate the image instance specified in this object
        if ( instanceID == null || instanceID.length() == 0 ) {
            throw new Exception("terminate() called without instance ID");
        }

        List<String>                    instanceIds = new ArrayList<String>();

        instanceIds.add( instanceID );

        TerminateInstancesRequest       request = new TerminateInstancesRequest();

        request.setInstanceIds( instanceIds );

        client.terminateInstances( request );
    }

    /**
     * Copy the info about the Instance (as is typically returned from AWS requests) to the Map.
     * @param inInstance - the Instance
     * @param outMap - the Map populated from the Instance
     */
    private void  copyInstanceToMap( Instance inInstance, Map<String, Object> outMap ) {
        // image_id, instance_id, public_ip and state are always put, even when a value is null;
        // name is added only when a name tag exists.
        outMap.put("image_id", inInstance.getImageId() );
        outMap.put("instance_id", inInstance.getInstanceId() );
        outMap.put("public_ip", inInstance.getPublicIpAddress() );
        outMap.put("state", inInstance.getState().getName() );

        List<Tag>       tags = inInstance.getTags();

        if ( tags != null ) {
            for ( Tag tag : tags ) {
                // The first tag whose key is "name", in any case, wins.
                if ( tag.getKey().equalsIgnoreCase("name") ) {
                    outMap.put("name", tag.getValue());

                    break;
                }
            }
        }
    }

    /**
     * Get a free public static IP, allocating a new one if none is free.
     * @return - the IP
     */
    private String   getFreePublicIP() {

        String                              freePublicIP = null;
        DescribeAddressesResult             addressesDescription = client.describeAddresses();
        List<Address>                       addresses = addressesDescription.getAddresses();

        for ( Address address : addresses ) {

            String      addressInstanceID = address.getInstanceId();

            // An address with no associated instance counts as free, and the first one found is
            // reused.
            if ( addressInstanceID == null || addressInstanceID.length() == 0 ) {
                freePublicIP = address.getPublicIp();
                break;
            }
        }

        if ( freePublicIP == null ) {

            // there were no free addresses, so allocate a new public IP address
            AllocateAddressResult   allocateResult = client.allocateAddress();

            freePublicIP = allocateResult.getPublicIp();
        }

        return freePublicIP;
    }

    public String getInstanceID() {
        return instanceID;
    }

    private AmazonEC2Client     client = null;
    private String              instanceID = null;
}
