/**
 * Client types of the user-synchronize web service of the teaching-file system (outside this
 * server): the service, its port and the document types of its SOAP messages, all in the
 * namespace of the service.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.ge.med.dragon.rispacs.tf.usersynchronizeservice;
