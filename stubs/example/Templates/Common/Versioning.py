# Version numbers: the plug-in's, the resources' and the count of device types.
types = params[0].getAllDeviceTypes()
resources = params[1].getTechnicalParameter('GeneralData:ResourcesVersion')
thePlugin.writeFileHeader('<version plugin="%s" resources="%s" deviceTypes="%d"/>' % (thePlugin.getVersionId(), resources, types.size()))
