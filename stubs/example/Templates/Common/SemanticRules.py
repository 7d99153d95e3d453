# Semantic rules: the Master of every instance must be a ProcessControlObject.
from java.util.logging import Level
from research.ch.cern.unicos.userreport import UserReportGenerator

types = thePlugin.getDeviceInstances()
pcos = [i['Name'] for t in types if t.getDeviceTypeName() == 'ProcessControlObject' for i in t.getInstances()]
for t in types:
    for i in t.getInstances():
        master = i.get('Master')
        if master is not None and master not in pcos:
            thePlugin.writeInUABLog(Level.SEVERE, '%s: its Master %s is not a ProcessControlObject' % (i['Name'], master), UserReportGenerator.type.DATA)
            thePlugin.setIfReadyForGeneration(False)
